package as.you.b.c;

import as.you.b.DocumentFrameHolder;
import as.you.b.TreeNavigationFrame;
import as.you.b.b.Feature;
import as.you.client.ui.panels.AdvancedFeature;
import as.you.client.ui.panels.BlockDownloadFeature;
import as.you.client.ui.panels.DisplayFeature;
import as.you.client.ui.panels.KillerFeaturePanel;
import as.you.client.ui.panels.LicenseActivationPage;
import as.you.client.ui.panels.NGProfileFeature;
import as.you.client.ui.panels.NgListFeature;
import as.you.client.ui.panels.TimeFeaturePanel;
import as.you.b.c.e.PasswordChecker;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

public class ConsoleWindow extends TreeNavigationFrame {
    /**
     * Pages appear in insertion order. The optional pages depend on the Console feature flags,
     * which are read once when this class loads, so setFeatures has to run before the first
     * ConsoleWindow is created.
     */
    private static List<Class<? extends Feature>> PANEL_CLASSES =
            new ArrayList<Class<? extends Feature>>();

    static {
        PANEL_CLASSES.add(NGProfileFeature.class);
        PANEL_CLASSES.add(LicenseActivationPage.class);
        PANEL_CLASSES.add(TimeFeaturePanel.class);
        PANEL_CLASSES.add(NgListFeature.class);

        if (Console.hasDisplayFeature) {
            PANEL_CLASSES.add(DisplayFeature.class);
        }

        if (Console.hasNetworkFeature) {
            PANEL_CLASSES.add(KillerFeaturePanel.class);
        }

        if (Console.hasBlockDownloadFeature) {
            PANEL_CLASSES.add(BlockDownloadFeature.class);
        }
        PANEL_CLASSES.add(AdvancedFeature.class);
    }

    @Override
    protected List<Class<? extends Feature>> getNavigationClasses() {
        return PANEL_CLASSES;
    }


    public ConsoleWindow(DocumentFrameHolder app) {
        super(app);
        getWindow().setResizable(false);
        // Closing the window resets the password checker, but only if it was verified.
        getWindow().addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                PasswordChecker checker = PasswordChecker.getInstance();
                if (checker.isVerified()) {
                    checker.reset();
                }
            }
        });
    }

    @Override
    protected void onInit() {
        // Help opens on init only when the frame has an owner.
        if (getHolder() != null) {
            ConsoleMenus.showHelp();
        }
    }

}
