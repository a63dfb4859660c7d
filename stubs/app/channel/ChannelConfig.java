// Stand-in for GroMore's traffic-group user info (MediationConfigUserInfoForSegment: channel).
package app.channel;

public final class ChannelConfig {
    public String channel;
}
