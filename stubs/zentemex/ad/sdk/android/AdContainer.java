package zentemex.ad.sdk.android;

/**
 * Stand-in for the zentemex ad SDK's ad container: the view an AdProxy's ad is shown in.
 */
public interface AdContainer {
}
