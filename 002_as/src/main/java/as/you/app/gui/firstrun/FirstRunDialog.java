package as.you.app.gui.firstrun;

import as.you.like.AdminUtil;
import as.you.like.FileModes;
import as.you.wish.localization.Strings;
import as.you.wish.b.Icons;
import as.you.wish.b.WindowUtils;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Modal dialog with one row per check. OK stays disabled until the run finishes or aborts.
 */
public class FirstRunDialog extends JDialog {
	private DefaultTableModel statusModel;
	private JTextArea infoArea;
	private AbstractAction okAction;
	private static final long serialVersionUID = 1L;
	private static final String FIRST_RUN_KEY = "first-run";
	private static boolean firstRunDone;

	public FirstRunDialog() {
		setTitle(Strings.getLocalized("CheckPoint.0"));
		Font font = getFont();
		
		JPanel contentPane = (JPanel)getContentPane();
		contentPane.setLayout(new BorderLayout());
		JPanel pane = new JPanel(new BorderLayout());
		statusModel = new StatusTableModel();
		JTable statusTable = new JTable(statusModel);
		statusTable.setFont(font);
		// Column 1 holds only the status icon.
		statusTable.getColumn(statusTable.getColumnName(1)).setMaxWidth(40);
		// Disabled so rows cannot be selected or edited.
		statusTable.setEnabled(false);
		// Height 60 gives CenteredBoxView room to center the wrapped label.
		statusTable.setRowHeight(60);
		statusTable.setGridColor(Color.white);
		// Column 0 is typed String (see StatusTableModel), so labels get this wrapping, centering
		// renderer.
		statusTable.setDefaultRenderer(String.class, new TextCellRenderer());
		pane.add(statusTable, BorderLayout.CENTER);
		infoArea = new JTextArea();
		infoArea.setFont(font);
		infoArea.setEditable(false);
		infoArea.setWrapStyleWord(true);
		infoArea.setLineWrap(true);
		infoArea.setPreferredSize(new Dimension(420, 70));
		pane.add(new JScrollPane(infoArea), BorderLayout.SOUTH);
		contentPane.add(pane, BorderLayout.CENTER);
		pane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		okAction = new AbstractAction(Strings.getLocalized("general.ok")) {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent arg0) {
				FirstRunDialog.this.setVisible(false);
				// firstRunDone is true only after a finished run in which all checks passed.
				if (firstRunDone) {
					FileModes.openUrl(Strings.getLocalized("FamilyConsole.test.url"));
				}
			}
		};
		okAction.setEnabled(false);
		pane.add(new JButton(okAction));
		contentPane.add(pane, BorderLayout.SOUTH);
		pack();
		setResizable(false);
		WindowUtils.center(this, null);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	/**
	 * Renders label text in a text pane so long labels wrap and center vertically.
	 */
	static class TextCellRenderer extends JTextPane implements TableCellRenderer {
		public TextCellRenderer() {
			setEditorKit(new StyledEditorKit() {
				@Override
				public ViewFactory getViewFactory() {
					return new ElementViewFactory();
				}
			});
			setBackground(Color.white);
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (value != null) {
				String str = value.toString();
				setText(str);
			} else {
				setText("");
			}
			return this;
		}
	}
	

	/**
	 * Vertically centers the children within the target span.
	 */
	static class CenteredBoxView extends BoxView
	{
		public CenteredBoxView(Element elem, int axis)
		{
			super(elem, axis);
		}

		@Override
		protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans)
		{
			super.layoutMajorAxis(targetSpan, axis, offsets, spans);

			int textBlockHeight = 0;
			int offset = 0;

			for (int span : spans)
			{
				textBlockHeight += span;
			}

			// For example, targetSpan 60 with spans summing to 20 gives offset 20. Content taller
			// than the span gives a negative offset and shifts up.
			offset = (targetSpan - textBlockHeight) / 2;

			for (int i = 0; i < offsets.length; i++)
			{
				offsets[i] += offset;
			}
		}
	}

	/**
	 * Section elements get the centering box; unknown or unnamed elements fall back to LabelView.
	 */
	static class ElementViewFactory implements ViewFactory {
		@Override
		public View create(Element elem) {
			String kind = elem.getName();
			if (kind != null) {
				if (kind.equals(AbstractDocument.ContentElementName)) {
					return new LabelView(elem);
				} else if (kind.equals(AbstractDocument.ParagraphElementName)) {
					return new ParagraphView(elem);
				} else if (kind.equals(AbstractDocument.SectionElementName)) {
					return new CenteredBoxView(elem, 1); // View.Y_AXIS
				} else if (kind.equals(StyleConstants.ComponentElementName)) {
					return new ComponentView(elem);
				} else if (kind.equals(StyleConstants.IconElementName)) {
					return new IconView(elem);
				}
			}
			return new LabelView(elem);
		}
	}

	public void setRowLabel(int row, String label) {
		statusModel.setValueAt(label, row, 0);
	}

	public void setRowIcon(int row, ImageIcon icon, boolean bad) {
		statusModel.setValueAt(icon, row, 1);
	}

	public void setInfoText(String message) {
		infoArea.setText(message);
	}

	
	/**
	 * Runs the steps in order. stepIndex doubles as the table row, matching the four rows of
	 * StatusTableModel.
	 */
	static class StepRunner implements StepCallback {

		public interface Completion {
			void onComplete(boolean allpassed);
		}

		private FirstRunDialog dialog;
		private Iterator<ConnectStep> steps;
		private AbstractAction okAction;
		private Completion completion;
		private boolean allPassed = true;
		private ConnectStep currentStep;
		/**
		 * Starts at -1 so the first runNextStep uses row 0.
		 */
		int stepIndex = -1;

		public StepRunner(FirstRunDialog dialog, AbstractAction okAction, Completion completion) {
			this.completion = completion;
			// Must precede any step, since steps reach the connection through
			// ConnectionManager.getInstance.
			ConnectionManager.initialize();
			try {
				List<ConnectStep> steps = new ArrayList<ConnectStep>();
				steps.add(new ServiceStartedStep());
				steps.add(new AdminConnectStep());
				steps.add(new HttpConnectStep());
				steps.add(new ProxySetStep());
				this.steps = steps.iterator();
				setDialog(dialog);
				setOkAction(okAction);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		public void setDialog(FirstRunDialog dialog) {
			this.dialog = dialog;
		}

		public void setOkAction(AbstractAction okAction) {
			this.okAction = okAction;
		}

		public void start() {
			if (steps.hasNext()) {
				runNextStep();
			}
		}

		@Override
		public void markStep(int stepIndex, boolean state) {
			// Once any row is flagged, allPassed stays false.
			allPassed = allPassed && !state;
			if (state) {
				dialog.setRowIcon(stepIndex, Icons.getIcon("Caution_16"), false);
			} else {
				dialog.setRowIcon(stepIndex, Icons.getIcon("ok"), false);
			}
		}

		@Override
		public void advance(boolean markStep) {
			// Steps that call advance from start recurse here, running later steps before start
			// returns.
			markStep(stepIndex, markStep);
			if (steps.hasNext()) {
				runNextStep();
			} else {
				finish();
			}
		}

		private void finish() {
			ConnectionManager connectionManager = ConnectionManager.getInstance();
			if (connectionManager.connection != null) {
				connectionManager.connection.requestRead();
			}
			dialog.setInfoText(Strings.getLocalized("CheckPoint.5"));
			okAction.setEnabled(true);
			// Completion runs only from here; abort never reaches it.
			completion.onComplete(allPassed);
		}

		private void runNextStep() {
			currentStep = steps.next();
			stepIndex++;
			ConnectionManager connectionManager = ConnectionManager.getInstance();
			// Callback and current step are set before start, which may report results
			// immediately.
			currentStep.setCallback(this);
			connectionManager.setCurrentStep(currentStep);
			dialog.setRowLabel(stepIndex, currentStep.getTitle());
			currentStep.start();
		}

		@Override
		public void abort() {
			ConnectionManager connectionManager = ConnectionManager.getInstance();
			if (connectionManager.connection != null) {
				connectionManager.connection.requestRead();
			}
			// Leaves later rows unlabeled; the user can only close with OK.
			dialog.setRowIcon(stepIndex, Icons.getIcon("no"), true);
			dialog.setInfoText(currentStep.getDescription());
			okAction.setEnabled(true);
			allPassed = false;
		}
	}

	static class StatusTableModel extends DefaultTableModel {
		public StatusTableModel() {
			addColumn("lib");
			addColumn("state");
			// Four rows, one per step added by StepRunner. Adding a step needs another row.
			addRow((Object[])null);
			addRow((Object[])null);
			addRow((Object[])null);
			addRow((Object[])null);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// ImageIcon makes JTable use its icon renderer for column 1.
			if (columnIndex == 1) {
				return ImageIcon.class;
			}
			return String.class;
		}
	}

	public static boolean runFirstRunCheck() {
		// An array so the anonymous completion can write the result. It stays true if the run
		// aborts or this is not the first run.
		final boolean[] result = {true};
		if (isFirstRun()) {
			AdminUtil.enableProxy(true);
			FirstRunDialog dialog = new FirstRunDialog();
			StepRunner.Completion completion = new StepRunner.Completion() {
				@Override
				public void onComplete(boolean allpassed) {
					if (ConnectionManager.getInstance().connection != null) {
						ConnectionManager.getInstance().stop();
					}
					result[0] = FirstRunDialog.setFirstRunDone(allpassed);
				}
			};
			StepRunner stepRunner = new StepRunner(dialog, dialog.okAction, completion);
			// Steps start before the modal setVisible, which blocks until OK hides the dialog.
			stepRunner.start();
			dialog.setModal(true);
			dialog.setVisible(true);
		}
		return result[0];
	}
	
	private static boolean setFirstRunDone(boolean val) {
		firstRunDone = val;
		return firstRunDone;
	}
	
	public static boolean isFirstRun() {
		Preferences prefs = getPreferences();
		try {
			// Sync first so a value written by another process is read; a failure is only logged.
			prefs.sync();
		} catch (Exception e) {
			Logger.logException(e);
		}
		// A missing key counts as first run.
		boolean firstRun = prefs.getBoolean(FIRST_RUN_KEY, true);
		Logger.info("firstRun=" + firstRun);
		return firstRun;
	}
	
	public static void setFirstRun(boolean val) {
		Preferences prefs = getPreferences();
		prefs.putBoolean(FIRST_RUN_KEY, val);
		try {
			prefs.sync();
			Logger.info("setFirstRun(" + val + ") succeeded");
		} catch (BackingStoreException ex) {
			Logger.logException(ex);
			// On macOS, a failed sync also leaves a marker file in the application support
			// directory.
			if (NativeLoader.OSType.MacOS == NativeLoader.getOSType()) {
				String lmchecked = FileModes.getApplicationSupportDirectory();
				File checked = new File(lmchecked, "lmchecked");
				if (!checked.exists()) {
					try {
						if (!checked.createNewFile()) {
							Logger.warning("Could not create " + checked.getAbsolutePath());
						}
					} catch (IOException e) {
						Logger.logException(ex);
					}
				}
			}
		}
	}
	
	private static Preferences getPreferences() {
		return Environment.getPreferences().node("com/ralmelix/livemark/status");
	}
}
