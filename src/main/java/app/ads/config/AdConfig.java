/*
 * Abstract base type for ad configuration; it declares no members.
 */
package app.ads.config;

public abstract class AdConfig {
}
