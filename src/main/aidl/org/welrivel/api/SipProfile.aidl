package org.welrivel.api;

parcelable SipProfile;
