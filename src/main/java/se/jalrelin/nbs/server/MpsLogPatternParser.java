package se.jalrelin.nbs.server;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Pattern parser that adds the MPS fields to log4j's conversion characters:
 * %H hostname, %S server, %O component and %V version of the event's MpsLogCategory
 * ("" for other loggers).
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
			if (!(event.getLogger() instanceof MpsLogCategory)) {
				return "";
			}
			MpsLogCategory category = (MpsLogCategory) event.getLogger();
			switch (myField) {
				case 'H':
					return category.getHostname();
				case 'S':
					return category.getServer();
				case 'O':
					return category.getComponent();
				default:
					return category.getVersion();
			}
		}
	}
}
