package org.welrivel.utils.codec;

/**
 * Codecs whose priority can be set, with the name and type under which the stack keeps them.
 */
public enum Codec {
    G729("G729/8000/1", Codec.TYPE_AUDIO),
    GSM("GSM/8000/1", Codec.TYPE_AUDIO),
    PCMU("PCMU/8000/1", Codec.TYPE_AUDIO),
    PCMA("PCMA/8000/1", Codec.TYPE_AUDIO),
    H264("H264/97", Codec.TYPE_VIDEO),
    H263_1998("H263-1998/96", Codec.TYPE_VIDEO);

    public static final String TYPE_AUDIO = "nb";
    public static final String TYPE_VIDEO = "video";

    private final String codecName;
    private final String type;

    Codec(String codecName, String type) {
        this.codecName = codecName;
        this.type = type;
    }

    public String getCodecName() {
        return codecName;
    }

    public String getType() {
        return type;
    }
}
