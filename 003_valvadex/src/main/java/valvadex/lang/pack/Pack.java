package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A unit of the agent's protocol. DataOutputX.writePack writes the type code (a short, see
 * {@link PackEnum}) and then the body that write() produces; DataInputX.readPack creates the pack
 * for the code and lets read() fill it.
 */
public interface Pack {
	/**
	 * Must return the code under which PackEnum.create builds this class, or the reader fills the
	 * wrong pack.
	 */
	int getPackType();

	void write(DataOutputX out) throws IOException;

	/**
	 * Returns the pack itself, so it can be created and filled in one expression.
	 */
	Pack read(DataInputX in) throws IOException;
}
