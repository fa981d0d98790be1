package util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourcePack {

	protected String baseName;

	protected int dataSize;

	protected int[][] entries;

	/**
	 * @return size of underlying resource file data
	 */
	public final int getDataSize() {
		return dataSize;
	}

	private ResourcePack(String baseName) {
		this.baseName = baseName;
	}

	public static ResourcePack open(String baseName) throws ResourceException {
		ResourcePack pack = new ResourcePack(baseName);
		pack.loadTable();
		return pack;
	}

	/**
	 * Returns a byte[] corresponding to the requested resource id from the
	 * passed resource data. This method does not affect the state of the
	 * instance.
	 * 
	 * @param resourceId
	 * @param resourcesData
	 * @return a byte[] for the requested resource
	 */
	public final byte[] getResource(int resourceId, byte[] resourcesData) {
		final byte[] resource;
		if (!hasEntry(resourceId))
			throw new ResourceException(ResourceException.NOT_FOUND, "RESOURCE_NOT_FOUND");
		final int index = findEntryIndex(resourceId);
		final int offset = entries[index][2];
		final int size = entries[index][3];
		resource = new byte[size];
		// The copy stops at the end of the data, so a short buffer leaves the rest of the resource
		// zero.
		for (int i = 0; i < size && i + offset < resourcesData.length; i++)
			resource[i] = resourcesData[i + offset];
		return resource;
	}

	private boolean hasEntry(int resourceId) {
		int i;
		if (resourceId < 0)
			throw new IllegalArgumentException();
		if (entries == null)
			return false;
		final int max = entries.length;
		for (i = 0; i < max; i++)
			if (entries[i][0] == resourceId)
				return true;
		return false;
	}

	private int findEntryIndex(int resourceId) {
		int i;
		final int max = entries.length;
		for (i = 0; i < max; i++)
			if (entries[i][0] == resourceId)
				return i;
		throw new IllegalArgumentException();
	}

	/**
	 * Throws the common error for an unexpected data condition.
	 */

	private static void throwDataError() throws ResourceException {
		throw new ResourceException(ResourceException.DATA_ERROR, "DATA_ERROR");
	}

	/**
	 * Loads all of the resource table entries from the file associated with the
	 * base name.
	 */

	private void loadTable() throws ResourceException {

		int i;
		int sz;
		int end;
		String name;
		InputStream in;

		name = "/" + baseName + ".res";
		in = openStream(name);

		if (in == null) {
			throw new ResourceException(ResourceException.NO_RESOURCES, "NO_RESOURCES_FOR_BASE_NAME");
		} else {
			DataInputStream dos = new DataInputStream(in);
			int[] ba = new int[3];

			try {

				// The file must start with these four fixed bytes; anything else is a data error.
				if (238 != dos.readUnsignedByte())
					throwDataError();

				if (77 != dos.readUnsignedByte())
					throwDataError();

				if (73 != dos.readUnsignedByte())
					throwDataError();

				if (16 != dos.readUnsignedByte())
					throwDataError();

				dataSize = dos.readInt();

				// The table length is in bytes, 8 per slot: an int id, a byte and a 24-bit offset.
				// The last slot is an end marker, so 32 bytes give 4 slots and 3 entries.
				sz = dos.readInt();

				sz = sz / 8;
				entries = new int[sz - 1][4];

				for (i = 0; i < sz - 1; i++) {

				entries[i][0] = dos.readInt();

				entries[i][1] = dos.readUnsignedByte();

				// 24-bit big-endian offset
				ba[0] = dos.readUnsignedByte();
				ba[1] = dos.readUnsignedByte();
				ba[2] = dos.readUnsignedByte();
				// A 24-bit offset limits the data to 16777215 bytes.
				entries[i][2] = ba[0] << 16 | ba[1] << 8 | ba[2];
				}

				// The end marker's id is skipped, and its flag byte must be 0.
				dos.readInt();

				if (0 != dos.readUnsignedByte())
					throwDataError();

				// end offset of the last entry
				ba[0] = dos.readUnsignedByte();
				ba[1] = dos.readUnsignedByte();
				ba[2] = dos.readUnsignedByte();
				end = ba[0] << 16 | ba[1] << 8 | ba[2];

				// Each size is the next entry's offset minus this one, so offsets must ascend. The
				// last entry runs up to the marker's offset.
				for (i = 0; i < sz - 2; i++)
					entries[i][3] = entries[i + 1][2] - entries[i][2];

				entries[sz - 2][3] = end - entries[sz - 2][2];

				dos.close();
				// The stream is set to null so the finally block does not close it again.
				dos = null;

			} catch (IOException e) {
				throwDataError();
			} finally {
				try {
					if (dos != null) dos.close();
				} catch(Exception e) {}
			}
		}

	}

	/**
	 * Returns an InputStream for the specified filename, or null if an error
	 * occurred.
	 */

	private static InputStream openStream(String s) {
		InputStream in = null;
		try {
			in = Class.forName("util.ResourcePack").getResourceAsStream(s);
		} catch (ClassNotFoundException ce) {
		}
		return in;
	}

	/**
	 * Reads up to passed sz bytes or buffer.length bytes from the passed
	 * InputStream
	 * 
	 * @param in
	 * @param skip
	 * @param buffer
	 * @param sz
	 * @return the number of bytes read, or -1 on error
	 */

	private static int readStreamInto(InputStream in, int skip, byte[] buffer, int sz) {

		int count = 0;

		try {
			final DataInputStream dos = new DataInputStream(in);
			dos.skip(skip);
			int avail = dos.available();
			// When available() gives 0, the read is attempted for the full sz bytes.
			if (avail == 0) avail = sz;
			if (avail > sz) avail = sz;
			if (avail > buffer.length) throw new IndexOutOfBoundsException();
			while(count < buffer.length && avail - count > 0)
				count = count + dos.read(buffer, count, avail - count);
			dos.close();
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				in.close();
			} catch(Exception e) {}
		}

		return count;

	}

	/**
	 * Reads the whole resource data of the base name into the passed buffer.
	 */
	public final boolean fillData(byte[] data) {
		String name;
		InputStream in;
		name = "/" + baseName + ".res";
		in = openStream(name);
		if (in == null) {
			throw new ResourceException(ResourceException.NO_RESOURCES, "NO_RESOURCES_FOR_BASE_NAME");
		} else {
			return readStreamInto(in, 0, data, getDataSize()) != -1;
		}
	}

}
