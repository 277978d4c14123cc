/*
 * Builds a readable multi-line report of one call from the stack's live data. dumpCallInfo asks
 * the stack for the call's info, writes its role, peer, state, last status, SIP Call-ID, durations
 * and media state, then adds a section for each audio stream whose statistics it can read.
 * appendStream formats one direction of a stream and mathStat formats a min/avg/max statistic;
 * both serve only dumpCallInfo. Nothing is cached: each call of dumpCallInfo reads the stack
 * afresh.
 */
package org.welrivel.voip;

import org.welrivel.jni.SWIGTYPE_p_pj_math_stat;
import org.welrivel.jni.pjmedia_jb_state;
import org.welrivel.jni.pjmedia_rtcp_stat;
import org.welrivel.jni.pjmedia_rtcp_stream_stat;
import org.welrivel.jni.pjmedia_type;
import org.welrivel.jni.pjsua;
import org.welrivel.jni.pjsuaConstants;
import org.welrivel.jni.pjsua_call_info;
import org.welrivel.jni.pjsua_stream_stat;

/**
 * Text reports on the calls of the stack.
 */
public class SipCalls {

    /**
     * State, peer, durations and audio stream statistics of the call.
     */
    public static String dumpCallInfo(int callId) {
        // Filled by call_get_info; an unknown or ended call id makes that call fail, and the
        // report is one line instead of an exception.
        pjsua_call_info ci = new pjsua_call_info();
        if (pjsua.call_get_info(callId, ci) != pjsuaConstants.PJ_SUCCESS) {
            return "Call " + callId + ": no such call";
        }
        StringBuilder sb = new StringBuilder();
        // Role value 1 is reported as incoming; any other role counts as outgoing.
        sb.append("Call ").append(callId).append(ci.getRole() == 1 ? " (incoming)" : " (outgoing)")
                .append(" with ").append(SipService.pjStrToString(ci.getRemote_info())).append('\n');
        sb.append("  State: ").append(SipService.pjStrToString(ci.getState_text()));
        // swigValue() is guarded because the SWIG enum conversion throws IllegalArgumentException
        // for a native code that matches none of its constants; the report then carries on with
        // "unknown".
        try {
            sb.append(", last status ").append(ci.getLast_status().swigValue());
        } catch (IllegalArgumentException e) {
            sb.append(", last status unknown");
        }
        sb.append(' ').append(SipService.pjStrToString(ci.getLast_status_text())).append('\n');
        sb.append("  SIP Call-ID: ").append(SipService.pjStrToString(ci.getCall_id())).append('\n');
        sb.append("  Connected: ").append(ci.getConnect_duration().getSec()).append(" s, total ")
                .append(ci.getTotal_duration().getSec()).append(" s\n");
        sb.append("  Media: ").append(ci.getMedia_status()).append(", conference slot ").append(ci.getConf_slot()).append('\n');

        // Only media slots that are accessible audio and whose statistics can be read get a
        // section, so stream numbers can have gaps, e.g. #0 then #2.
        for (int i = 0; i < ci.getMedia_cnt(); i++) {
            if (!pjsua.call_media_is_accessible(ci, i, pjmedia_type.PJMEDIA_TYPE_AUDIO)) {
                continue;
            }
            pjsua_stream_stat stat = new pjsua_stream_stat();
            if (pjsua.call_get_stream_stat(callId, i, stat) != pjsuaConstants.PJ_SUCCESS) {
                continue;
            }
            pjmedia_rtcp_stat rtcp = stat.getRtcp();
            sb.append("  Audio stream #").append(i).append('\n');
            appendStream(sb, "RX", rtcp.getRx());
            appendStream(sb, "TX", rtcp.getTx());
            // RTT and jitter are divided by 1000 to turn microseconds into milliseconds, e.g.
            // 45300 becomes 45.3.
            sb.append("    RTT ms: ").append(mathStat(rtcp.getRtt(), 1000)).append('\n');
            pjmedia_jb_state jb = stat.getJbuf();
            // Jitter-buffer figures are printed as the stack gives them, with no scaling.
            sb.append("    Jitter buffer: frame ").append(jb.getFrame_size()).append(", size ").append(jb.getSize())
                    .append(", delay min/avg/max/dev ").append(jb.getMin_delay()).append('/').append(jb.getAvg_delay())
                    .append('/').append(jb.getMax_delay()).append('/').append(jb.getDev_delay())
                    .append(" ms, lost ").append(jb.getLost()).append(", discarded ").append(jb.getDiscard())
                    .append(", empty ").append(jb.getEmpty()).append('\n');
        }
        return sb.toString();
    }

    private static void appendStream(StringBuilder sb, String name, pjmedia_rtcp_stream_stat s) {
        sb.append("    ").append(name).append(": ").append(s.getPkt()).append(" packets, ").append(s.getBytes())
                .append(" bytes, lost ").append(s.getLoss()).append(", discarded ").append(s.getDiscard())
                .append(", reordered ").append(s.getReorder()).append(", duplicated ").append(s.getDup())
                .append(", jitter ms ").append(mathStat(s.getJitter(), 1000)).append('\n');
    }

    /**
     * "min/avg/max" of a statistic, divided by scale (usec to msec).
     */
    private static String mathStat(SWIGTYPE_p_pj_math_stat stat, int scale) {
        // With no samples the min/avg/max carry no meaning, so "-" is printed instead.
        if (pjsua.pj_math_stat_get_n(stat) == 0) {
            return "-";
        }
        // Locale.US fixes the decimal point, so the report reads the same on devices whose locale
        // uses a comma.
        return String.format(java.util.Locale.US, "%.1f/%.1f/%.1f",
                pjsua.pj_math_stat_get_min(stat) / (float) scale,
                pjsua.pj_math_stat_get_avg(stat) / (float) scale,
                pjsua.pj_math_stat_get_max(stat) / (float) scale);
    }
}
