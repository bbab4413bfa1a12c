/*
 * Holds the identity, build number, updater flag and configuration shared by the file-system and
 * jar compilations, and answers the ILocalCompilation getters from them.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.compilation.ILocalCompilation;
import com.lanladex.loader3.configuration.ILoaderConfiguration;

public abstract class LocalCompilation implements ILocalCompilation {

	protected final byte compilationId;

	/**
	 * Not final: subclasses replace -1 with a discovered build during resolve, and getVersion()
	 * reports the current value.
	 */
	protected int buildNumber;

	protected final boolean updater;

	protected final ILoaderConfiguration config;

	public LocalCompilation(byte compilationId, int buildNumber,
			boolean updater, ILoaderConfiguration config) {
		this.compilationId = compilationId;
		this.buildNumber = buildNumber;
		this.updater = updater;
		this.config = config;
	}

	@Override
	public byte getCompilationId() {
		return compilationId;
	}

	@Override
	public int getVersion() {
		return buildNumber;
	}

	@Override
	public boolean isObfuscated() {
		return false;
	}

	@Override
	public boolean isUpdaterCompilation() {
		return updater;
	}

}
