/*
 * Shows a weekly schedule as an 8 by 18 table of on/off flags: row 0 holds the hour headers,
 * column 0 holds the localized day names, and the remaining cells are Booleans read from and
 * written into the day lists of a FilterTime. The table picks each cell's renderer and editor from
 * the runtime class of that cell's value, so header cells get the text pair and flag cells get the
 * Boolean pair. Dragging across flag cells sets the whole rectangle to the inverse of the first
 * cell. Clicking a header cell flips a row, a column or the whole grid. One static ColorScheme
 * holds the colors and the enabled state for every renderer and editor.
 */
package as.you.client.ui.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import as.you.app.home.profiles.model.FilterTime;
import as.you.wish.localization.Strings;

public class ScheduleGridPanel extends JPanel {
	
	private static final int ROW_COUNT      = 8;
	private static final int COLUMN_COUNT   = 18;
	
	private ScheduleTableModel tableModel;
	private JTable             table;
	
	/**
	 * Static, so every panel instance shares it; the colors passed by the most recently built
	 * renderer or editor apply to all of them.
	 */
	private static ColorScheme colorScheme = new ColorScheme();
	
	private BooleanCellRenderer booleanRenderer;
	private BooleanCellEditor   booleanEditor;
	
	private TextCellRenderer    stringRenderer;
	
	public ScheduleGridPanel(Color onColor, Color offColor, 
	                         FilterTime timeFilter) {
		super(new BorderLayout());
		
		tableModel = new ScheduleTableModel(timeFilter);
		// Routing by value class is what lets String headers and Boolean flags share the same
		// columns; a flag cell reads as true while no data is loaded.
		table      = new JTable(tableModel, new ScheduleColumnModel()) {
			public TableCellEditor getCellEditor(int row, int col) {
				ScheduleTableModel model = (ScheduleTableModel) getModel();
				Class<?> valueClass      = model.getValueClass(row, col);
				return getDefaultEditor(valueClass);
			}
			
			public TableCellRenderer getCellRenderer(int row, int col) {
				ScheduleTableModel model = (ScheduleTableModel) getModel();
				Class<?> valueClass      = model.getValueClass(row, col);
				return getDefaultRenderer(valueClass);
			}
		};
		table.setIntercellSpacing(new Dimension(0, 0));
		
		booleanRenderer = new BooleanCellRenderer(onColor, offColor);
		booleanEditor   = new BooleanCellEditor(onColor, offColor);
		stringRenderer  = new TextCellRenderer();
		TextCellEditor stringEditor = new TextCellEditor();
		
		table.setDefaultRenderer(Boolean.class, booleanRenderer);
		table.setDefaultEditor(Boolean.class, booleanEditor);
		table.setDefaultRenderer(String.class, stringRenderer);
		table.setDefaultEditor(String.class, stringEditor);
		
		table.addMouseListener(new MouseAdapter() {
			// The press position is remembered until release; rowAtPoint and columnAtPoint give -1
			// outside the table.
			private int pressedRow, releasedRow, 
			            pressedColumn, releasedColumn;
			
			public void mousePressed(MouseEvent e) {
				pressedColumn = table.columnAtPoint(e.getPoint());
				pressedRow    = table.rowAtPoint(e.getPoint());
			}
			public void mouseReleased(MouseEvent e) {
				releasedColumn = table.columnAtPoint(e.getPoint());
				releasedRow    = table.rowAtPoint(e.getPoint());
				
				if (!table.isEnabled()) {
					return;
				}
				
				// A press on the header row or the day column does nothing here, because those
				// cells hold Strings and the cast below would fail.
				if (pressedRow < 1 || pressedColumn < 1) {
					return;
				}
				
				Boolean pressedData = (Boolean) table.getValueAt(pressedRow, pressedColumn);
				
				// The swaps put the corners in ascending order. For example, a press at (5,9) and
				// a release at (2,3) covers rows 2 to 5 and columns 3 to 9.
				if (releasedRow < pressedRow) {
					int temp = pressedRow;
					pressedRow  = releasedRow;
					releasedRow = temp;
				}
				
				if (releasedColumn < pressedColumn) {
					int temp = pressedColumn;
					pressedColumn  = releasedColumn;
					releasedColumn = temp;
				}
				
				// After the swap a release outside the table (-1) has become the lower bound, so
				// the drag is dropped rather than indexing row or column -1.
				if (pressedColumn < 0 || pressedRow < 0) {
					return;
				}
				
				for (int col = pressedColumn; col <= releasedColumn; col++) {
					for (int row = pressedRow; row <= releasedRow; row++) {
						// Each call fires a full table change, so a 3 by 4 drag fires 12 events.
						table.getModel().setValueAt(!pressedData, row, col);
					}
				}
			}
		});
		
		add(table, BorderLayout.CENTER);
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		table.setEnabled(enabled);
		
		booleanRenderer.setEnabled(enabled);
		// The editor keeps its own label, so it needs its own call to recolor it.
		booleanEditor.applyEnabled(enabled);
		
		stringRenderer.setEnabled(enabled);
	}
	
	public Boolean[] getRowFlags(int row) {
		// Index 0 maps to table row 7, which the model stores at data index 0, so the argument
		// follows the data list order rather than the table row order. For example, getRowFlags(0)
		// returns the 17 flags of the last table row.
		if (row == 0) {
			row = 7;
		}
		
		Boolean[] data = new Boolean[COLUMN_COUNT - 1];
		for (int i = 0; i < data.length; i++) {
			data[i] = (Boolean) tableModel.getValueAt(row, i+1);
		}
		
		return data;
	}
	
	public void addTableModelListener(TableModelListener l) {
		tableModel.addTableModelListener(l);
	}
	
	void setData(FilterTime filter) {
		// Cancelling first discards an open flag edit instead of letting it be written into the
		// newly loaded data.
		booleanEditor.cancelCellEditing();
		tableModel.loadData(filter);
	}
	
	private static class ColorScheme {
		private Color onColor   = new Color(0xdd0000);
		private Color offColor  = new Color(0x00dd00);
		
		private Color onGray    = Color.gray;
		private Color offGray   = Color.darkGray;
		
		private Color currentBackground;
		private Color currentSelection;
		
		private void setColors(Color onColor, Color offColor) {
			this.onColor  = onColor;
			this.offColor = offColor;
			
			// Gray is calculated with: (r*0.299 + g*0.587 + b*0.114)
			int gray = (int) (this.onColor.getRed()*0.299 + 
			                  this.onColor.getGreen()*0.587 + 
			                  this.onColor.getBlue()*0.114);
			onGray = new Color(gray, gray, gray);
			
			gray = (int) (offColor.getRed()*0.299 + 
			              offColor.getGreen()*0.587 + 
			              offColor.getBlue()*0.114);
			offGray = new Color(gray, gray, gray);
			
			currentBackground = this.onColor;
			currentSelection  = this.offColor;
		}
		
		/**
		 * The shared current colors switch between the chosen pair and their grays; a label is
		 * repainted only when a value is given, so the renderer's call with nulls just switches
		 * the colors for its next paint.
		 */
		private void applyTo(boolean enabled, JLabel label, Object data) {
			if (enabled) {
				currentBackground = onColor;
				currentSelection  = offColor;
			} else {
				currentBackground = onGray;
				currentSelection  = offGray;
			}
			
			if (data != null) {
				if ((Boolean) data) {
					label.setBackground(currentSelection);
				} else {
					label.setBackground(currentBackground);
				}
			}
		}
		
		private JComponent styleCell(JComponent c, Object data, int row, int column) {
			// A true flag is painted with the second color passed in (offColor) and a false flag
			// with the first.
			if ((Boolean) data) {
				c.setBackground(currentSelection);
			} else {
				c.setBackground(currentBackground);
			}
			
			// Column 1 has a left, top and right line, the last column has only a top line, and
			// every other column has top and right lines; the result is the same for every row.
			if (column == 1) {
				if (row != 7) {
					c.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Color.black));
				} else {
					c.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Color.black));
				}
			} else {
				if (row != 7) {
					if (column != COLUMN_COUNT - 1) {
						c.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, Color.black));
					} else {
						c.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.black));
					}
				} else {
					if (column != COLUMN_COUNT - 1) {
						c.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, Color.black));
					} else {
						c.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.black));
					}
				}
			}
			
			return c;
		}
	}
	
	private static class BooleanCellRenderer extends JLabel implements TableCellRenderer {
		public BooleanCellRenderer(Color onColor, Color offColor) {
			colorScheme.setColors(onColor, offColor);
			setHorizontalAlignment(SwingConstants.CENTER);
			setOpaque(true);
		}
		
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			colorScheme.applyTo(enabled, null, null);
		}
		
		/**
		 * The parameter named isSelected is in fact the cell value, a Boolean.
		 */
		public Component getTableCellRendererComponent(
				JTable table, Object isSelected, boolean b2, boolean b3, int row, int column) {
			return colorScheme.styleCell(this, isSelected, row, column);
		}
	}

	private static class BooleanCellEditor extends AbstractCellEditor implements TableCellEditor {
		private JLabel  label;
		private Object  value;
		
		public BooleanCellEditor(Color onColor, Color offColor) {
			colorScheme.setColors(onColor, offColor);
			
			label = new JLabel();
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setOpaque(true);
		}
		
		public void applyEnabled(boolean enabled) {
			label.setEnabled(enabled);
			colorScheme.applyTo(enabled, label, value);
		}

		public Object getCellEditorValue() {
			return value;
		}
		
		public Component getTableCellEditorComponent(
				JTable aTable, Object isSelected, boolean b2, int row, int column) {
			// The editor already holds the inverted value when it opens, so a single click that
			// ends the edit writes the flipped flag back through setValueAt.
			value = !(Boolean) isSelected;
			return colorScheme.styleCell(label, value, row, column);
		}
	}
	
	/**
	 * Inner rather than static, like the text editor, so it shares the outer panel's state.
	 */
	private class TextCellRenderer extends JLabel implements TableCellRenderer {
		public TextCellRenderer() {
			setHorizontalAlignment(CENTER);
			setOpaque(true);
		}
		
		public Component getTableCellRendererComponent(JTable table,
				Object text, boolean b2, boolean b3, int row, int column) {
			
			String val = (String) text;
			if (row % 2 == 0) {
				// With the alpha bit fully set these colors are opaque; even rows, the header row
				// among them, are lighter than odd rows.
				this.setBackground(new Color(0xFFFBFBFB, true));
			} else {
				this.setBackground(new Color(0xFFE8E8E8, true));
			}
			setText(val);
			return this;
		}
	}
	
	/**
	 * Header cells are never really edited; opening the editor on one is used as a click that
	 * flips flags in the outer tableModel.
	 */
	private class TextCellEditor extends AbstractCellEditor implements TableCellEditor {
		private Object  value;
		private JLabel  label;
		
		public TextCellEditor() {
			label = new JLabel();
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setOpaque(true);
		}

		public Object getCellEditorValue() {
			return value;
		}

		public Component getTableCellEditorComponent(JTable table, 
				Object text, boolean b2, int row, int column) {
			
			value = text;
			
			String val = (String) text;
			label.setText(val);
			if (row % 2 == 0) {
				label.setBackground(new Color(0xFFFBFBFB, true));
			} else {
				label.setBackground(new Color(0xFFE8E8E8, true));
			}
			
			// The corner cell sets every flag to the inverse of cell (1,1); a day label inverts
			// its row based on that row's column 1; an hour header inverts its column based on row
			// 1.
			if (row == 0 && column == 0) {
				Boolean bool = (Boolean) table.getValueAt(1, 1);
				
				for (int col = 1; col < COLUMN_COUNT; col++) {
					for (int r = 1; r < ROW_COUNT; r++) {
						tableModel.setValueAt(! bool, r, col);
					}
				}
			} else if (row > 0) {
				Boolean bool = (Boolean) table.getValueAt(row, 1);
				for (int col = 1; col < COLUMN_COUNT; col++) {
					tableModel.setValueAt(! bool, row, col);
				}
			} else if (column > 0) {
				Boolean bool = (Boolean) table.getValueAt(1, column);
				for (int r = 1; r < ROW_COUNT; r++) {
					tableModel.setValueAt(! bool, r, column);
				}
			}
			
			return label;
		}
	}
	
	private static class ScheduleColumnModel extends DefaultTableColumnModel {
		public ScheduleColumnModel() {
			for (int i = 0; i < COLUMN_COUNT; i++) {
				if (i == 0) {
					// Model column indexes match view positions; the day names get 100 pixels, the
					// merged 0 to 7 hours 70, and each later hour 25.
					addColumn(new TableColumn(i, 100));
				} else if (i == 1) {
					addColumn(new TableColumn(i, 70));
				} else {
					addColumn(new TableColumn(i, 25));
				}
			}
		}
	}
	
	public static class ScheduleTableModel extends AbstractTableModel {
		private String[]   columnHeaders;
		private String[]   rowLabels;
		
		private List<List<Boolean>> data;
		
		public ScheduleTableModel(FilterTime filter) {
			columnHeaders = new String[COLUMN_COUNT];
			rowLabels     = new String[ROW_COUNT];
			// This runs before the labels are filled in; that works because no listener can be
			// attached yet.
			loadData(filter);
			
			columnHeaders[0] = "";
			columnHeaders[1] = "0 - 7";
			int hour = 8;
			for (int i = 2; i < columnHeaders.length; i++) {
				// Columns 2 to 17 become the hours 8 to 23.
				columnHeaders[i] = "" + hour++;
			}
			
			rowLabels[0] = "";
			for (int i = 0; i < 7; i++) {
				rowLabels[i+1] = Strings.getLocalized("NGTimeFeature.day."+ i);
			}
		}

		public int getColumnCount() {
			return COLUMN_COUNT;
		}

		public int getRowCount() {
			return ROW_COUNT;
		}
		
		public boolean isCellEditable(int row, int column) {
			return true;
		}

		public Object getValueAt(int row, int column) {
			Object obj;
			
			if (row == 0) {
				obj = columnHeaders[column];
			} else if (column == 0) {
				obj = rowLabels[row];
			} else if (data != null) {
				// the last table row is stored at index 0 of the data
				if (row == 7) {
					// For example, table row 7 reads data.get(0), while rows 1 to 6 read the same
					// index.
					row = 0;
				}
				
				obj = data.get(row).get(column - 1);
			} else {
				obj = true;
			}
			
			return obj;
		}
		
		public Class<?> getValueClass(int row, int column) {
			return getValueAt(row, column).getClass();
		}
		
		public void setValueAt(Object data, int row, int column) {
			// Header and label cells cannot be changed this way; a non-Boolean value or missing
			// data is ignored, yet a change is still fired.
			if (row < 1 || column < 1) {
				return;
			}
			
			if (data instanceof Boolean && this.data != null) {
				if (row == 7) {
					row = 0;
				}
				
				// This writes into the FilterTime's own day list, because loadData keeps that
				// reference rather than a copy.
				this.data.get(row).set(column-1, (Boolean) data);
			}
			
			fireTableDataChanged();
		}
		
		public void loadData(FilterTime filter) {
			// A null filter clears the data, and all flag cells then read as true.
			data = filter == null ? null : filter.dayList;
			
			fireTableDataChanged();
		}
	}
}
