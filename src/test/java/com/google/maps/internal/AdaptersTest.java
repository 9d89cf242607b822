/*
 * Checks the Gson type adapters for three enum types. Lowercase strings read into constants, and
 * unknown strings read as UNKNOWN for the two address types. JSON null reads as null both alone
 * and inside an array, and writing through the adapters throws UnsupportedOperationException.
 */
package com.google.maps.internal;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.model.AddressComponentType;
import com.google.maps.model.AddressType;
import com.google.maps.model.TravelMode;
import org.junit.Test;

public class AdaptersTest {
	Gson gson = new GsonBuilder()
			.registerTypeAdapter(TravelMode.class, new TravelModeAdapter())
			.registerTypeAdapter(AddressType.class, new AddressTypeAdapter())
			.registerTypeAdapter(AddressComponentType.class, new AddressComponentTypeAdapter())
			.create();

	@Test
	public void readsValuesUnknownsAndNulls() {
		assertEquals(TravelMode.DRIVING, gson.fromJson("\"driving\"", TravelMode.class));
		assertEquals(AddressType.STREET_ADDRESS, gson.fromJson("\"street_address\"", AddressType.class));
		assertEquals(AddressComponentType.LOCALITY, gson.fromJson("\"locality\"", AddressComponentType.class));
		assertEquals(AddressType.UNKNOWN, gson.fromJson("\"no_such_type\"", AddressType.class));
		assertEquals(AddressComponentType.UNKNOWN, gson.fromJson("\"no_such_type\"", AddressComponentType.class));
		assertNull(gson.fromJson("null", TravelMode.class));
		assertNull(gson.fromJson("[null]", TravelMode[].class)[0]);
	}

	@Test(expected = UnsupportedOperationException.class)
	public void writingThrows() {
		// Reading is all these adapters support, so serialising any value is expected to throw.
		gson.toJson(TravelMode.DRIVING);
	}
}
