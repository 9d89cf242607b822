/*
 * Reads a JSON string into a TravelMode through TravelMode.lookup, returning null for a JSON null,
 * while serializing a TravelMode throws UnsupportedOperationException.
 */
package com.google.maps.internal;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.maps.model.TravelMode;

import java.io.IOException;

public class TravelModeAdapter extends TypeAdapter<TravelMode> {
  @Override
  public void write(JsonWriter jsonWriter, TravelMode travelMode) throws IOException {
    throw new UnsupportedOperationException("Unimplemented method");
  }

  @Override
  public TravelMode read(JsonReader jsonReader) throws IOException {
    // Steps past the null token so the stream stays aligned for the next value.
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }

    return TravelMode.lookup(jsonReader.nextString());
  }
}
