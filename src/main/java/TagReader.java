import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The tag reader of the page parser: kXML2's pull parser that keeps the text it read last.
 */
public final class TagReader extends KXmlParser {

	public String text = "";

	public final int next() throws XmlPullParserException, IOException {
		int type = super.next();
		if (type == START_TAG) {
			// Cleared at each start tag, so an element with no text reads "" and not the previous
			// text.
			text = "";
		} else if (type == TEXT) {
			text = getText();
		}
		return type;
	}

	// At a start tag the element's text, ending on its end tag; at an end tag the text just read.
	public final String readValue() throws XmlPullParserException, IOException {
		if (getEventType() == START_TAG) {
			// nextText leaves the parser on the element's end tag.
			text = nextText();
		}
		return text;
	}
}
