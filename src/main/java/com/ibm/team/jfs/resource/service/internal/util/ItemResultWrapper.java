package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.IItemQueryResult;

import java.util.Arrays;

/**
 * Reads the handles of an item query result a buffer at a time.
 */
public class ItemResultWrapper {

	private final IItemQueryResult result;

	public ItemResultWrapper(IItemQueryResult result) {
		this.result = result;
	}

	public boolean hasNext() {
		return result.hasNext();
	}

	/**
	 * The next handles, at most as many as the buffer holds, in an array as long as the handles read.
	 */
	public IItemHandle[] nextHandles(IItemHandle[] buffer) {
		int count = 0;
		while (count < buffer.length && result.hasNext())
			buffer[count++] = result.nextHandle();
		return count == buffer.length ? buffer : Arrays.copyOf(buffer, count);
	}

	public void close() {
		result.close();
	}
}
