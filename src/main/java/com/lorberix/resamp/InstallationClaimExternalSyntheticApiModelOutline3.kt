/*
 * Declares an empty internal class with no members or behavior.
 */
package com.lorberix.resamp

internal class InstallationClaimExternalSyntheticApiModelOutline3
