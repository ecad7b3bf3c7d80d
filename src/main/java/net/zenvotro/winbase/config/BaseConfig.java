package net.zenvotro.winbase.config;

/**
 * Base of the per-project WinConfig classes, which the app reaches by reflection.
 */
public class BaseConfig {
}
