/*
 * Declares an empty final class with no fields or methods.
 */
package com.ralraren.voip;

public final class SignInActivity$$ExternalSyntheticBackport0 {
}
