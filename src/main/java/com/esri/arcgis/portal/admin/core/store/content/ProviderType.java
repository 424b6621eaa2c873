/*
 * Lists content store providers; FileSystem is the only one.
 */
package com.esri.arcgis.portal.admin.core.store.content;

/**
 * Providers of a content store.
 */
public enum ProviderType {
	FileSystem
}
