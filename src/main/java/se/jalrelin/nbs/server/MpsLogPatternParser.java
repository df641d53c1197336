package se.jalrelin.nbs.server;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Pattern parser that adds the MPS fields to log4j's conversion characters:
 * %H hostname, %S server, %O component and %V version. Events that are not
 * MpsLoggingEvents print these fields as "".
 */
public class MpsLogPatternParser extends PatternParser {

	public MpsLogPatternParser(String pattern) {
		super(pattern);
	}

	protected void finalizeConverter(char c) {
		if ("HSOV".indexOf(c) < 0) {
			super.finalizeConverter(c);
			return;
		}
		addConverter(new MpsPatternConverter(formattingInfo, c));
		currentLiteral.setLength(0);
	}

	private static class MpsPatternConverter extends PatternConverter {
		private char myField;

		MpsPatternConverter(FormattingInfo formattingInfo, char field) {
			super(formattingInfo);
			myField = field;
		}

		protected String convert(LoggingEvent event) {
			if (!(event instanceof MpsLoggingEvent)) {
				return "";
			}
			MpsLoggingEvent mpsEvent = (MpsLoggingEvent) event;
			switch (myField) {
				case 'H':
					return mpsEvent.getHostname();
				case 'S':
					return mpsEvent.getServer();
				case 'O':
					return mpsEvent.getComponent();
				default:
					return mpsEvent.getVersion();
			}
		}
	}
}
