/*
 * Stand-in for Chromium's org.chromium.net.CronetEngine (Cronet, not served by the registry). The
 * app only passes an engine through; none can be built here (see CronetUtil), so this type is
 * never instantiated.
 */
package org.chromium.net;

/**
 * Declares no members, unlike Cronet's CronetEngine, which builds URL requests and can be shut
 * down.
 */
public abstract class CronetEngine {
}
