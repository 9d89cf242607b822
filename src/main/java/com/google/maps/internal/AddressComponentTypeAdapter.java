/*
 * Turns a JSON string into an AddressComponentType for Gson by passing the text to
 * AddressComponentType.lookup. A JSON null yields a Java null, and writing throws
 * UnsupportedOperationException, so the adapter serves deserialization only.
 */
package com.google.maps.internal;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.maps.model.AddressComponentType;

import java.io.IOException;

/**
 * Convert from String to {@link AddressComponentType}. Writing is not supported.
 */
public class AddressComponentTypeAdapter extends TypeAdapter<AddressComponentType> {
  @Override
  public void write(JsonWriter jsonWriter, AddressComponentType AddressComponentType)
      throws IOException {
    throw new UnsupportedOperationException("Unimplemented method");
  }

  @Override
  public AddressComponentType read(JsonReader jsonReader) throws IOException {
    // Consumes the null token with nextNull before returning, so the reader moves past it instead
    // of leaving it for the next read.
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }

    return AddressComponentType.lookup(jsonReader.nextString());
  }
}
