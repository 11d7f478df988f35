package as.you.client.ui.panels;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import as.you.app.home.profiles.model.FilterTime;
import as.you.wish.localization.Strings;

/**
 * One row of day labels over one row of fields: the connection time allowed on each day, in
 * minutes, Monday first. 0 means no limit on that day.
 */
public class DayGridPanel extends JPanel {
	
	private static final int DAY_COUNT   = 7;
	private static final int MAX_MINUTES = 24 * 60;
	private static final int STEP        = 15;
	
	private JSpinner[] fields = new JSpinner[DAY_COUNT];
	
	public DayGridPanel() {
		super(new GridLayout(2, DAY_COUNT));
		
		for (int i = 0; i < DAY_COUNT; i++) {
			JLabel label = new JLabel(Strings.getLocalized("NGTimeFeature.day." + i), SwingConstants.CENTER);
			label.setOpaque(true);
			// Labels alternate in shade, as the rows of the schedule grid do.
			label.setBackground(i % 2 == 0 ? new Color(0xFFFBFBFB, true) : new Color(0xFFE8E8E8, true));
			label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, i < DAY_COUNT - 1 ? 1 : 0, Color.black));
			add(label);
		}
		for (int i = 0; i < DAY_COUNT; i++) {
			fields[i] = new JSpinner(new SpinnerNumberModel(0, 0, MAX_MINUTES, STEP));
			add(fields[i]);
		}
	}
	
	/**
	 * Shows the filter's per-day values. Missing days show 0.
	 */
	public void setValues(FilterTime filter) {
		List<?> values = filter == null ? null : filter.connectTimeList;
		for (int i = 0; i < DAY_COUNT; i++) {
			Object value = values != null && i < values.size() ? values.get(i) : null;
			fields[i].setValue(value instanceof Number ? ((Number) value).intValue() : 0);
		}
	}
	
	/**
	 * The seven values as shown, Monday first.
	 */
	public Integer[] getDayValues() {
		Integer[] values = new Integer[DAY_COUNT];
		for (int i = 0; i < DAY_COUNT; i++) {
			values[i] = (Integer) fields[i].getValue();
		}
		return values;
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (JSpinner field : fields) {
			field.setEnabled(enabled);
		}
	}
}
