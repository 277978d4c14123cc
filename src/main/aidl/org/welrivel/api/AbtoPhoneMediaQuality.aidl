package org.welrivel.api;

parcelable AbtoPhoneMediaQuality;
