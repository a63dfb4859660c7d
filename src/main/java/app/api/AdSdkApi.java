package app.api;

/**
 * The ad SDK holder's role (AdSdkHolder): start the SDK with the config's appId and tell whether an
 * ad belongs to the started appId.
 */
public interface AdSdkApi {
}
