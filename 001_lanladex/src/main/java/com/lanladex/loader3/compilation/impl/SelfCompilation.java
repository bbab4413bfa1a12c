/*
 * Stands for code already on the caller's class path: it is always resolved, loads nothing, and
 * createClassLoader returns the given parent, so classes come from the loader already in use. Only
 * the id and build number it was built with are reported.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.compilation.ILocalCompilation;

import java.io.IOException;

public class SelfCompilation implements ILocalCompilation {

	private final byte compilationId;
	
	private final int buildNumber;
	
	public SelfCompilation(byte compilationId, int buildNumber) {
		this.compilationId = compilationId;
		this.buildNumber = buildNumber;
	}
	
	@Override
	public byte getCompilationId() {
		return compilationId;
	}

	@Override
	public boolean isObfuscated() {
		return false;
	}

	@Override
	public boolean isResolved() {
		return true;
	}
	
	@Override
	public boolean resolve() throws IOException {
		return true;
	}

	@Override
	public ClassLoader createClassLoader(ClassLoader parent) {
		return parent;
	}

	@Override
	public int getVersion() {
		return buildNumber;
	}

	@Override
	public void diagnostics(StringBuilder sb) {
		sb.append("  Self Compilation\n");
	}

}
