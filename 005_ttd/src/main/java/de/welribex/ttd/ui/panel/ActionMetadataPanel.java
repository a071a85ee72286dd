/*
 * Displays the metadata of one action class, or a "getting started" note, in a fixed-height panel.
 * The panel has a bold title with an icon, a read-only word-wrapped description in a scroll pane,
 * and a vertical list of gray or dark label/value rows. displayActionMetadata pulls the title,
 * icon, description and input/output types from the application's ActionPackPluginManager and
 * reads the action's ActionMetadata annotation. Each display call clears and rebuilds the rows.
 * The size setters copy every size onto the inner panel, and a viewport listener draws a bottom
 * line on the scroll pane only while its vertical scrollbar is visible.
 */
package de.welribex.ttd.ui.panel;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.UIManager.FontSize;
import de.welribex.base.ui.event.JExtendedMouseAdapter;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.ttd.ui.type.TypeInformationProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class ActionMetadataPanel extends JPanel {

    /**
     * Supplies the localized type names and icons shown in the input and output rows.
     */
    private TypeInformationProvider typeInformationProvider;
    /**
     * Source of the UIManager, the localization provider and the platform, and of the application
     * that displayActionMetadata casts to TaskTillDawnApplication.
     */
    private ApplicationContext<? extends TaskTillDawnApplication> applicationContext;

    private JLabel actionTitleLabel;
    private JTextArea actionDescriptionTextArea;
    /**
     * Holds one row per metadata entry, stacked by VerticalFlowLayout in the order addMetadata is
     * called; it is emptied at the start of each display method.
     */
    private JPanel actionMetadataPanel;
    /**
     * Carries the title (north), the description scroll pane (center) and the metadata rows
     * (south). The size overrides mirror every size onto it.
     */
    private JPanel innerPanel;

    private ImageIcon lightBulbImage;
    private ImageIcon defaultActionImage;

    /**
     * Creates a new ActionMetadataPanel.
     *
     * @param applicationContext The currently active ApplicationContext.
     * @param typeInformationProvider The TypeInformationProvider to display icons for Type
     * information.
     */
    public ActionMetadataPanel(
            ApplicationContext<? extends TaskTillDawnApplication> applicationContext,
            TypeInformationProvider typeInformationProvider) {
        // Both icons are loaded once per panel: the light bulb for the getting-started view, and
        // the default image for actions that have no icon of their own.
        this.lightBulbImage =
                ImageBuilder.buildFor("/resources/images/actions/lightbulb.png");
        this.defaultActionImage =
                ImageBuilder.buildFor("/resources/images/actions/action_default.png");
        this.applicationContext = applicationContext;
        this.typeInformationProvider = typeInformationProvider;
        // initUI reads the UIManager from applicationContext, so the context must be assigned
        // first.
        initUI();
    }

    private void initUI() {
        // getPixelsForDots turns the 10-dot paddings below into screen pixels for the current
        // display scaling.
        final UIManager uiManager = applicationContext.getUIManager();

        innerPanel = new JPanel(new BorderLayout());
        innerPanel.setBackground(Color.WHITE);
        innerPanel.setBorder(null);

        actionTitleLabel = new JLabel();
        actionTitleLabel.setOpaque(false);
        actionTitleLabel.setFont(uiManager.getFont(FontSize.DEFAULT, Font.BOLD));
        actionTitleLabel.setBorder(
                BorderFactory.createEmptyBorder(
                        uiManager.getPixelsForDots(10),
                        uiManager.getPixelsForDots(10),
                        uiManager.getPixelsForDots(10),
                        uiManager.getPixelsForDots(10)));
        innerPanel.add(actionTitleLabel, BorderLayout.NORTH);

        // The text area is read-only and wraps at word boundaries, so long descriptions grow
        // downward and scroll vertically instead of widening the panel.
        actionDescriptionTextArea = new JTextArea();
        actionDescriptionTextArea.setOpaque(true);
        actionDescriptionTextArea.setBackground(Color.WHITE);
        actionDescriptionTextArea.setBorder(
                BorderFactory.createEmptyBorder(
                        0,
                        uiManager.getPixelsForDots(10),
                        0,
                        uiManager.getPixelsForDots(10)));
        actionDescriptionTextArea.setEditable(false);
        actionDescriptionTextArea.setLineWrap(true);
        actionDescriptionTextArea.setWrapStyleWord(true);
        actionDescriptionTextArea.setFont(uiManager.getFont(FontSize.MEDIUM));

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(null);
        scrollPane.getViewport().add(actionDescriptionTextArea);

        innerPanel.add(scrollPane, BorderLayout.CENTER);

        actionMetadataPanel = new JPanel(new VerticalFlowLayout());
        actionMetadataPanel.setOpaque(false);
        actionMetadataPanel.setBorder(
                BorderFactory.createEmptyBorder(
                        uiManager.getPixelsForDots(10),
                        0,
                        uiManager.getPixelsForDots(10),
                        0));

        // In BorderLayout, SOUTH gets the rows' preferred height and CENTER gets whatever height
        // is left, so the description area shrinks as more metadata rows are added.
        innerPanel.add(actionMetadataPanel, BorderLayout.SOUTH);

        this.setLayout(new BorderLayout());
        this.setOpaque(false);
        this.setBorder(null);
        // A width of 1 leaves the width to the parent layout while fixing the height at 200 scaled
        // dots. This call also runs the setPreferredSize override, which needs innerPanel to exist
        // already.
        this.setMinimumSize(new Dimension(1, uiManager.getPixelsForDots(200)));
        this.setPreferredSize(new Dimension(1, uiManager.getPixelsForDots(200)));

        this.add(innerPanel, BorderLayout.CENTER);

        // Fires on viewport changes such as resizing or new text. The null and non-null checks
        // mean the border is replaced only when the scrollbar's visibility actually changes, not
        // on every event.
        scrollPane
                .getViewport()
                .addChangeListener(
                        event -> {
                            if (scrollPane.getVerticalScrollBar().isVisible()) {
                                if (scrollPane.getBorder() == null) {
                                    // A 1-pixel light-gray line under the scrolled text separates
                                    // it from the metadata rows below while the text overflows.
                                    scrollPane.setBorder(
                                            BorderFactory.createMatteBorder(
                                                    0, 0, 1, 0, Color.LIGHT_GRAY));
                                }
                            } else {
                                if (scrollPane.getBorder() != null) {
                                    scrollPane.setBorder(null);
                                }
                            }
                        });
    }

    /** {@inheritDoc} */
    @Override
    public void setPreferredSize(Dimension preferredSize) {
        // Applies the same preferred size to innerPanel before this panel so the two stay in sync;
        // innerPanel must be non-null, which holds once initUI has run.
        innerPanel.setPreferredSize(preferredSize);
        super.setPreferredSize(preferredSize);
    }

    /** {@inheritDoc} */
    @Override
    public void setSize(int width, int height) {
        // Like setPreferredSize, the size is passed to innerPanel first and then to this panel.
        innerPanel.setSize(width, height);
        super.setSize(width, height);
    }

    /** {@inheritDoc} */
    @Override
    public void setSize(Dimension dim) {
        innerPanel.setSize(dim);
        super.setSize(dim);
    }

    /**
     * Resolves a key through the context's current localization provider.
     */
    private String getLocalizedString(String key) {
        return applicationContext.getLocalizationProvider().getLocalizedString(key);
    }

    /**
     * Method responsible for configuring the ActionMetadataPanel using the metadata information
     * for an Action.
     *
     * @param actionClass The Action to display metadata for.
     */
    public void displayActionMetadata(Class<? extends Action<?, ?, ?>> actionClass) {
        // The cast requires the running application to be a TaskTillDawnApplication, as the
        // context's type bound declares.
        final ActionPackPluginManager actionPackPluginManager =
                ((TaskTillDawnApplication) applicationContext.getApplication())
                        .getActionPackPluginManager();

        // Uses the action's "title" string, or the fixed English fallback if the plugin manager
        // has none.
        actionTitleLabel.setText(
                actionPackPluginManager.getLocalizedStringForActionClass(
                        actionClass, "title", "No title available"));

        ImageIcon iconForActionClass = actionPackPluginManager.getIconForActionClass(actionClass);
        // A null icon from the plugin manager falls back to the default action image.
        if (iconForActionClass != null) {
            actionTitleLabel.setIcon(iconForActionClass);
        } else {
            actionTitleLabel.setIcon(defaultActionImage);
        }

        actionDescriptionTextArea.setText(
                actionPackPluginManager.getLocalizedStringForActionClass(
                        actionClass, "description", "No description available"));
        // Moving the caret to 0 scrolls the new description to its start rather than keeping the
        // previous scroll position.
        actionDescriptionTextArea.setCaretPosition(0);

        // Removes the rows of the previously shown action before new ones are added.
        actionMetadataPanel.removeAll();

        // Index 0 is read as the first input, 1 as the second input and 2 as the output. Any slot
        // whose type name equals Void's is treated as absent and gets no row.
        Type[] inputOutputTypesForActionClass =
                actionPackPluginManager.getInputOutputTypesForActionClass(actionClass);
        // The first input's text is chosen in order: the action's "input1" string, then its shared
        // "input" string, then the provider's localized type name. For example, an action defining
        // only "input" shows that string for both inputs.
        if (!inputOutputTypesForActionClass[0].getTypeName().equals(Void.class.getTypeName())) {
            String valueType = null;
            if (valueType == null) {
                valueType =
                        actionPackPluginManager.getLocalizedStringForActionClass(
                                actionClass, "input1", null);
            }
            if (valueType == null) {
                valueType =
                        actionPackPluginManager.getLocalizedStringForActionClass(
                                actionClass, "input", null);
            }
            if (valueType == null) {
                valueType =
                        typeInformationProvider.getLocalizedTypeName(inputOutputTypesForActionClass[0]);
            }
            // The three-argument overload makes a non-link row with strong emphasis, and the type
            // icon sits beside the value.
            addMetadata(
                    getLocalizedString("panel.ActionConfigurationPanel.label.input"),
                    valueType,
                    typeInformationProvider.getIconForType(inputOutputTypesForActionClass[0]));
        }
        // The second input uses the same chain, starting with "input2" instead of "input1".
        if (!inputOutputTypesForActionClass[1].getTypeName().equals(Void.class.getTypeName())) {
            String valueType = null;
            if (valueType == null) {
                valueType =
                        actionPackPluginManager.getLocalizedStringForActionClass(
                                actionClass, "input2", null);
            }
            if (valueType == null) {
                valueType =
                        actionPackPluginManager.getLocalizedStringForActionClass(
                                actionClass, "input", null);
            }
            if (valueType == null) {
                valueType =
                        typeInformationProvider.getLocalizedTypeName(inputOutputTypesForActionClass[1]);
            }
            addMetadata(
                    getLocalizedString("panel.ActionConfigurationPanel.label.input"),
                    valueType,
                    typeInformationProvider.getIconForType(inputOutputTypesForActionClass[1]));
        }
        // The output text comes from the action's "output" string, or else from the localized type
        // name.
        if (!inputOutputTypesForActionClass[2].getTypeName().equals(Void.class.getTypeName())) {
            ImageIcon typeImage = null;

            String valueType = null;
            if (valueType == null) {
                valueType =
                        actionPackPluginManager.getLocalizedStringForActionClass(
                                actionClass, "output", null);
            }
            if (valueType == null) {
                valueType =
                        typeInformationProvider.getLocalizedTypeName(inputOutputTypesForActionClass[2]);
            }
            addMetadata(
                    getLocalizedString("panel.ActionConfigurationPanel.label.output"),
                    valueType,
                    typeInformationProvider.getIconForType(inputOutputTypesForActionClass[2]));
        }

        // The fields below are read directly from the annotation, so the action class must carry
        // ActionMetadata.
        ActionMetadata actionMetadata = actionClass.getAnnotation(ActionMetadata.class);

        // Builds a comma-separated list in annotation order, and only MACOS and WINDOWS add a
        // name. For example, {WINDOWS, MACOS} gives "Windows, macOS".
        StringBuilder supportedPlatforms = new StringBuilder();
        for (Platform platform : actionMetadata.platforms()) {
            if (platform.equals(Platform.MACOS)) {
                supportedPlatforms
                        .append(supportedPlatforms.length() > 0 ? ", " : "")
                        .append("macOS");
            } else if (platform.equals(Platform.WINDOWS)) {
                supportedPlatforms
                        .append(supportedPlatforms.length() > 0 ? ", " : "")
                        .append("Windows");
            }
        }
        // If no listed platform was recognized, including an empty list, the row shows the
        // localized "any platform" text instead.
        if (supportedPlatforms.length() == 0) {
            supportedPlatforms.append(
                    getLocalizedString("panel.ActionConfigurationPanel.label.anyPlatform"));
        }
        // Secondary rows such as this one are shown gray, with no icon and no link.
        addMetadata(
                getLocalizedString("panel.ActionConfigurationPanel.label.platforms"),
                supportedPlatforms.toString(),
                null,
                false,
                false);

        // A version row appears only for positive values, so 0 or a negative value hides it.
        if (actionMetadata.version() > 0) {
            addMetadata(
                    getLocalizedString("panel.ActionConfigurationPanel.label.version"),
                    String.valueOf(actionMetadata.version()),
                    null,
                    false,
                    false);
        }
        if (!actionMetadata.copyright().trim().equals("")) {
            String copyright = actionMetadata.copyright().replaceAll("\\(c\\)", "\u00a9");
            addMetadata(
                    getLocalizedString("panel.ActionConfigurationPanel.label.copyright"),
                    copyright,
                    null,
                    false,
                    false);
        }
        // A non-blank website becomes a clickable link row holding the untrimmed annotation value.
        if (!actionMetadata.website().trim().equals("")) {
            addMetadata(
                    getLocalizedString("panel.ActionConfigurationPanel.label.website"),
                    actionMetadata.website(),
                    null,
                    true,
                    false);
        }

        // The rows were changed while the panel may already be showing, so revalidate makes the
        // layout account for them.
        actionMetadataPanel.revalidate();
    }

    /**
     * Method responsible for configuring the ActionMetadataPanel using the 'Getting Started' data
     * for an Action.
     */
    public void displayGettingStartedInformation() {
        // Replaces the title, icon and description with the localized getting-started texts.
        actionTitleLabel.setText(getLocalizedString("panel.ActionConfigurationPanel.label.gettingStarted"));
        actionTitleLabel.setIcon(lightBulbImage);

        actionDescriptionTextArea.setText(
                getLocalizedString("panel.ActionConfigurationPanel.message.gettingStarted"));
        actionDescriptionTextArea.setCaretPosition(0);

        // The getting-started view has no metadata rows, so the previous action's rows are
        // dropped.
        actionMetadataPanel.removeAll();
    }

    private void addMetadata(String label, String value, ImageIcon icon) {
        // The short form makes a non-link row with strong emphasis, meaning default-colored text,
        // which the input and output rows use.
        addMetadata(label, value, icon, false, true);
    }

    private void addMetadata(
            String label,
            String value,
            ImageIcon icon,
            boolean isLink,
            boolean strongEmphasis) {
        final UIManager uiManager = applicationContext.getUIManager();

        JPanel metadataPanel = new JPanel(new BorderLayout());
        metadataPanel.setOpaque(false);
        metadataPanel.setBorder(null);

        // The caption is right-aligned with ": " appended and fixed at 100 scaled dots wide, so
        // the values of all rows start at the same x position. The label keeps its own preferred
        // height.
        JLabel metadataLabel = new JLabel(label + ": ", SwingConstants.RIGHT);
        metadataLabel.setOpaque(false);
        metadataLabel.setPreferredSize(
                new Dimension(
                        uiManager.getPixelsForDots(100),
                        metadataLabel.getPreferredSize().height));
        metadataLabel.setFont(uiManager.getFont(FontSize.SMALL, Font.BOLD));
        // Without strong emphasis both the caption and the value are painted gray.
        if (!strongEmphasis) {
            metadataLabel.setForeground(Color.GRAY);
        }

        metadataPanel.add(metadataLabel, BorderLayout.WEST);

        JLabel metadataValueLabel;
        if (!isLink) {
            metadataValueLabel = new JLabel(value);
        } else {
            // Link rows render value as an HTML anchor so the label looks like a link. The click
            // itself is handled by the mouse listener below, not by the HTML.
            metadataValueLabel =
                    new JLabel("<html><body><a href=\"" + value + "\">" + value + "</a></body></html>");
        }
        metadataValueLabel.setIcon(icon);
        metadataValueLabel.setOpaque(false);
        metadataValueLabel.setFont(uiManager.getFont(FontSize.SMALL));
        if (!strongEmphasis) {
            metadataValueLabel.setForeground(Color.GRAY);
        }
        if (isLink) {
            // Shows the hand cursor and opens value in the desktop's default browser when clicked.
            // If value is not a valid URI or the browser cannot be launched, the click has no
            // visible effect.
            metadataValueLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
            metadataValueLabel.addMouseListener(
                    new JExtendedMouseAdapter(applicationContext.getPlatform()) {

                        @Override
                        public void mouseClicked(MouseEvent e) {
                            try {
                                Desktop.getDesktop().browse(new URI(value));
                            } catch (URISyntaxException | IOException ignored) {

                            }
                        }
                    });
        }

        // The value fills the row's remaining width to the right of the fixed-width caption.
        metadataPanel.add(metadataValueLabel, BorderLayout.CENTER);

        actionMetadataPanel.add(metadataPanel);
    }
}
