/*
 * Declares an empty internal class with no members or behavior.
 */
package com.vellania.app.link

internal class LinkManagerPeerExternalSyntheticBackport0
