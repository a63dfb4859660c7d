// Stand-in for the ad SDK's result dispatcher (hands a result payload on).
package result;

import model.ResultPayload;

public interface ResultDispatcher {
    void dispatch(ResultPayload payload);
}
