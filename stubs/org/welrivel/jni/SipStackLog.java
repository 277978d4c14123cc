/*
 * Passes stack exceptions and error-level text to SipEngine.log at level 1, while warning, info,
 * debug, trace and message calls, and the lifecycle hooks, do nothing.
 */
package org.welrivel.jni;

import gov.nist.core.ServerLogger;
import gov.nist.core.StackLogger;
import gov.nist.javax.sip.message.SIPMessage;
import java.util.Properties;
import javax.sip.SipStack;

/**
 * Part of the stand-in for the native SIP/media library: JAIN-SIP's stack and message logger,
 * so the stack runs without log4j. Errors go to the library's log; messages are not traced.
 */
public final class SipStackLog implements StackLogger, ServerLogger {
    public void logStackTrace() { }
    public void logStackTrace(int level) { }
    public int getLineCount() { return 0; }
    public void logException(Throwable t) { SipEngine.log(1, "stack: " + t); }
    public void logDebug(String s) { }
    public void logDebug(String s, Exception e) { }
    public void logTrace(String s) { }
    public void logFatalError(String s) { SipEngine.log(1, "stack: " + s); }
    public void logError(String s) { SipEngine.log(1, "stack: " + s); }
    public void logError(String s, Exception e) { SipEngine.log(1, "stack: " + s + " " + e); }
    public boolean isLoggingEnabled() { return false; }
    public boolean isLoggingEnabled(int level) { return level <= TRACE_ERROR; }
    public void logWarning(String s) { }
    public void logInfo(String s) { }
    public void disableLogging() { }
    public void enableLogging() { }
    public void setBuildTimeStamp(String s) { }
    public void setStackProperties(Properties p) { }
    public String getLoggerName() { return "welrivel"; }
    public void closeLogFile() { }
    public void logMessage(SIPMessage m, String from, String to, boolean sender, long time) { }
    public void logMessage(SIPMessage m, String from, String to, String status, boolean sender, long time) { }
    public void logMessage(SIPMessage m, String from, String to, String status, boolean sender) { }
    public void logException(Exception e) { SipEngine.log(1, "stack: " + e); }
    public void setSipStack(SipStack s) { }
}
