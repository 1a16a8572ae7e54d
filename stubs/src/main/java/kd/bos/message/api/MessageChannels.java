// Stand-in for the host's message channels: the ways a message can reach its receivers.
package kd.bos.message.api;

public enum MessageChannels {
    SMS("sms"),
    EMAIL("email");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    /**
     * The channel with this number (case ignored), or null when no channel has it.
     */
    public static MessageChannels getChannelValueOf(String number) {
        if (number == null) {
            return null;
        }
        for (MessageChannels channel : values()) {
            if (channel.number.equalsIgnoreCase(number.trim())) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The channel number, as it is written in a notify type list ("sms,email,").
     */
    @Override
    public String toString() {
        return number;
    }
}
