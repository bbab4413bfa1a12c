package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.compilation.ICompilationResources;
import com.lanladex.loader3.compilation.ILocalCompilation;
import com.lanladex.loader3.compilation.IUpdatableCompilation;

import java.io.IOException;

public class EmptyCompilation implements ILocalCompilation, IUpdatableCompilation
{
	private final byte compilationId;
	private final int buildNumber;

	public EmptyCompilation(final byte compilationId, final int buildNumber)
	{
		this.compilationId = compilationId;
		this.buildNumber = buildNumber;
	}

	@Override
	public boolean resolve() throws IOException
	{
		// Always reports failure, so callers treat this compilation as not found.
		return false;
	}

	@Override
	public ClassLoader createClassLoader(final ClassLoader parent)
	{
		// Callers must handle null, since there is no code to load.
		return null;
	}

	@Override
	public byte getCompilationId()
	{
		return compilationId;
	}

	@Override
	public int getVersion()
	{
		return buildNumber;
	}

	@Override
	public boolean isObfuscated()
	{
		return false;
	}

	@Override
	public boolean isResolved()
	{
		return false;
	}

	@Override
	public ICompilationResources getCompilationResources()
	{
		return null;
	}

	@Override
	public void diagnostics(final StringBuilder sb)
	{
		sb.append("  Empty Compilation").append('\n');
	}
}
