package com.valvodex.generic;

/**
 * What the volume info screen asks its host to do with a volume.
 */
public enum GenVolumeSelectAction {
	Open, Purchase, Download, Unhide
}
