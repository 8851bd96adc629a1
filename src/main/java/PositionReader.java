import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The tag reader of the page parser, over kXML2's pull parser.
 */
public final class PositionReader {

	public KXmlParser parser = new KXmlParser();
	public String text = "";

	public final void setInput(Reader reader) throws PositionedException {
		text = "";
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw fail(e);
		}
	}

	public final int nextType() throws IOException, PositionedException {
		try {
			return parser.nextTag();
		} catch (XmlPullParserException e) {
			throw fail(e);
		}
	}

	public final void moveTo(int type, String namespace, String name) throws IOException, PositionedException {
		try {
			parser.require(type, namespace, name);
		} catch (XmlPullParserException e) {
			throw fail(e);
		}
	}

	public final int advance() throws IOException, PositionedException {
		try {
			int type = parser.next();
			if (type == 2) {
				text = "";
			} else if (type == 4) {
				text = parser.getText();
			}
			return type;
		} catch (XmlPullParserException e) {
			throw fail(e);
		}
	}

	public final String readName() {
		return parser.getName();
	}

	// At a start tag the element's text, ending on its end tag; at an end tag the text just read.
	public final String readValue() throws IOException, PositionedException {
		try {
			if (parser.getEventType() == 2) {
				text = parser.nextText();
			}
			return text;
		} catch (XmlPullParserException e) {
			throw fail(e);
		}
	}

	public final int currentType() throws PositionedException {
		try {
			return parser.getEventType();
		} catch (XmlPullParserException e) {
			throw fail(e);
		}
	}

	private PositionedException fail(XmlPullParserException e) {
		return new PositionedException(e.getMessage(), this, e);
	}

	public final String getPositionDescription() {
		return parser.getPositionDescription();
	}
}
