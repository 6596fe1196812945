package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A typed value of a parameter pack or a map. DataOutputX.writeValue writes the type code (see
 * {@link ValueEnum}) and then the body that write() produces; read() reads that body back.
 */
public interface Value {
	/**
	 * One of the ValueEnum codes; the code written ahead of the body must match the class that
	 * reads it.
	 */
	byte getValueType();

	void write(DataOutputX out) throws IOException;

	/**
	 * Reads only the body, never the type code, and returns the filled value.
	 */
	Value read(DataInputX in) throws IOException;
}
