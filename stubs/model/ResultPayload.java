// Stand-in for the ad SDK's result payload; no member is called.
package model;

public class ResultPayload {
}
