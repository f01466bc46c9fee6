/*
 * Converts Apache Commons Buffer instances to and from JSON for Gson, keeping a
 * SynchronizedBuffer's maximum size. Serializing puts the contents and the size in a map under the
 * "data" and "maxSize" keys and hands that map to a MapAdapter. Deserializing accepts either that
 * map form or a bare JSON array.
 */
package com.dorsatec.utils.serialize;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.collections.SynchronizedBuffer;
import com.google.gson17.JsonArray;
import com.google.gson17.JsonDeserializationContext;
import com.google.gson17.JsonDeserializer;
import com.google.gson17.JsonElement;
import com.google.gson17.JsonParseException;
import com.google.gson17.JsonSerializationContext;
import com.google.gson17.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.Buffer;

/**
 * Serialization and de-serialization for {@linkplain SynchronizedBuffer}
 * buffer. Maintains max size settings.
 */
public class SynchronizedBufferAdapter implements
		JsonSerializer<Buffer>, JsonDeserializer<Buffer>
{

	/**
	 * The same MapAdapter handles the map form in both directions.
	 */
	private MapAdapter	adapter	= new MapAdapter();

	@Override
	public Buffer deserialize( JsonElement jsonElement, Type type, JsonDeserializationContext ctx )
			throws JsonParseException
	{
		// A bare array carries no size, so its element count becomes the maximum: an array of 3
		// items gives a buffer with max size 3. Each element is deserialized as Object, so Gson
		// picks its type.
		if (jsonElement instanceof JsonArray)
		{
			JsonArray array = (JsonArray) jsonElement;
			Buffer buffer = new SynchronizedBuffer( array.size() );
			for (int i = 0; i < array.size(); i++)
			{
				buffer.add( ctx.deserialize( array.get( i ), Object.class ) );
			}
			return buffer;
		}

		Map map = adapter.deserialize( jsonElement, type, ctx );
		// The value is read through toString, so both numeric and string forms parse. A missing
		// key throws here. Zero or a negative value falls back to 50.
		int maxSize = Integer.valueOf( map.get( "maxSize" ).toString() );
		Buffer buffer = new SynchronizedBuffer( maxSize <= 0 ? 50 : maxSize );
		buffer.addAll( (Collection) map.get( "data" ) );
		return buffer;
	}

	@Override
	public JsonElement serialize( Buffer buffer, Type type, JsonSerializationContext ctx )
	{
		// A buffer other than SynchronizedBuffer stores its current element count as maxSize.
		int size = buffer.size();
		if (buffer instanceof SynchronizedBuffer)
		{
			size = ((SynchronizedBuffer) buffer).getMaxSize();
		}

		Map map = Utils.toMap( "data",
			new ArrayList<>( buffer ),
			"maxSize",
			size );
		return adapter.serialize( map, type, ctx );
	}
}
