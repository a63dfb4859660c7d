// Stand-in for the CSJ SDK's load type (TTAdLoadType); the first commit also calls it u2.u_2.
package adsdk;

public enum AdLoadType {
    LOAD, UNKNOWN
}
