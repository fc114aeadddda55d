/*
 * Saves a list of StakeholderTag records as XML in a private app file named "tag", and reads that
 * file back into records. save writes a tags root with one tag element per record, each holding
 * six attributes in a fixed order. read rebuilds each record from those attributes by position, so
 * the write order and the read indexes must change together. Both methods catch their own errors:
 * read returns whatever it has built so far, and save returns false.
 */
package net.calrivo.iuclient.data;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import net.calrivo.iuclient.util.entity.StakeholderTag;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 节点数据存取
 */
public class TagXMLDataHelper {
	
	/**
	 * 读取节点数据表
	 */
	public List<StakeholderTag> read(Context context) {
		// Stays null if the file cannot be opened, for example before the first save, because
		// openFileInput then throws and the catch block runs. Callers therefore get null rather
		// than an empty list. The START_DOCUMENT event replaces it with an empty list once parsing
		// begins.
		List<StakeholderTag> tags = null;
		XmlPullParser parser = Xml.newPullParser();
		try (FileInputStream fis = context.openFileInput("tag")) {
			parser.setInput(fis, "UTF-8");
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) { // 读取，直到文档结尾
				switch(eventType) {
					case XmlPullParser.START_DOCUMENT: // 文档开始
						tags = new ArrayList<StakeholderTag>();
						break;
					case XmlPullParser.START_TAG: // 标签开始
						String name = parser.getName();
						if(name.equals("tag")) {
							StakeholderTag tag = new StakeholderTag();
							// Attributes are read by index, not by name. Indexes 0 to 5 must match
							// the order save writes them in: id, name, desc, parentId, suggestion,
							// isTag.
							tag.setId(parser.getAttributeValue(0));
							tag.setName(parser.getAttributeValue(1));
							tag.setDesc(parser.getAttributeValue(2));
							tag.setParentId(parser.getAttributeValue(3));
							tag.setSuggestion(parser.getAttributeValue(4));
							// parseBoolean returns true only for "true", ignoring case; any other
							// text, or null, gives false.
							tag.setTag(Boolean.parseBoolean(parser.getAttributeValue(5)));
							tags.add(tag);
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.e("读取关怀人数据文件失败", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("读取关怀人数据文件失败", e.getMessage());
		}
		// If a parse error happens partway through, the tags read before the error are still
		// returned.
		return tags;
	}

	/**
	 * 存入节点数据表
	 */
	public boolean save(Context context, List<StakeholderTag> tags) {
		XmlSerializer serializer = Xml.newSerializer();
		// MODE_PRIVATE truncates an existing file, so every save replaces the whole table rather
		// than appending to it.
		try (OutputStream os = context.openFileOutput("tag", Context.MODE_PRIVATE);
				OutputStreamWriter writer = new OutputStreamWriter(os)) {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "tags");
			int size = tags.size();
			StakeholderTag tag;
			for(int i=0;i<size;i++) {
				tag = tags.get(i);
				serializer.startTag(null, "tag");
				serializer.attribute(null, "id", tag.getId());
				serializer.attribute(null, "name", tag.getName());
				serializer.attribute(null, "desc", tag.getDesc());
				serializer.attribute(null, "parentId", tag.getParentId());
				serializer.attribute(null, "suggestion", tag.getSuggestion());
				serializer.attribute(null, "isTag", String.valueOf(tag.isTag()));
				serializer.endTag(null, "tag");
			}
			serializer.endTag(null, "tags");
			serializer.endDocument();
			// Reached only after endDocument succeeds; the writer and the stream are closed when
			// the try block exits.
			return true;
		} catch (FileNotFoundException e) {
			Log.e("写入标签数据失败", e.getMessage());
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.e("写入标签数据失败", e.getMessage());
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.e("写入标签数据失败", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("写入标签数据失败", e.getMessage());
			e.printStackTrace();
		}
		// Any open, serializer-state or write failure ends here, and the file may be left partly
		// written.
		return false;
	}

}
