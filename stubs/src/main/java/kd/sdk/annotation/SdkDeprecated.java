/* Stand-in for the platform type kd.sdk.annotation.SdkDeprecated: marks a class as deprecated in the SDK; no effect here. */
package kd.sdk.annotation;

public @interface SdkDeprecated {
}
