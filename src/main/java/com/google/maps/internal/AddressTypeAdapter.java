/*
 * Turns a JSON string into an AddressType for Gson via AddressType.lookup. A JSON null yields a
 * Java null, and any attempt to serialize throws UnsupportedOperationException.
 */
package com.google.maps.internal;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.maps.model.AddressType;

import java.io.IOException;

/**
 * Convert from String to {@link AddressType}. Writing is not supported.
 */
public class AddressTypeAdapter extends TypeAdapter<AddressType> {
  @Override
  public void write(JsonWriter jsonWriter, AddressType AddressType) throws IOException {
    throw new UnsupportedOperationException("Unimplemented method");
  }

  @Override
  public AddressType read(JsonReader jsonReader) throws IOException {
    // The null must be consumed with nextNull, otherwise the reader stays positioned on that
    // token.
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }

    return AddressType.lookup(jsonReader.nextString());
  }
}
