package com.dorbevel.util;

/**
 * The common type of configurable components, such as user managers.
 */
public interface Config {
}
