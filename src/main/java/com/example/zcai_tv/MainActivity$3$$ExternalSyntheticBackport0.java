/*
 * Declares an empty final class in the app package that has no fields or methods.
 */
package com.example.zcai_tv;

public final /* synthetic */ class MainActivity$3$$ExternalSyntheticBackport0 {
}
