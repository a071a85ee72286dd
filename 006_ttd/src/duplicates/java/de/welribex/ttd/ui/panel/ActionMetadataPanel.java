package de.welribex.ttd.ui.panel;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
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
import java.awt.event.MouseAdapter;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the title, icon, description and metadata rows of a selected action, or the
 * getting-started text when no action is selected.
 */
public class ActionMetadataPanel extends JPanel {

    /**
     * The plugin manager.
     */
    private ActionPackPluginManager actionPackPluginManager;

    /**
     * The localization provider.
     */
    private LocalizationProvider localizationProvider;

    /**
     * The type information provider.
     */
    private TypeInformationProvider typeInformationProvider;

    /**
     * The user interface manager.
     */
    private UIManager uiManager;

    /**
     * The action title label.
     */
    private JLabel actionTitleLabel;

    /**
     * The action description text area.
     */
    private JTextArea actionDescriptionTextArea;

    /**
     * The panel holding the action metadata.
     */
    private JPanel actionMetadataPanel;

    /**
     * The inner panel.
     */
    private JPanel innerPanel;

    /**
     * Light bulb image used for the "getting started" information.
     */
    private ImageIcon lightBulbImage;

    /**
     * Default action image.
     */
    private ImageIcon defaultActionImage;

    /**
     * Creates a new action metadata panel.
     *
     * @param actionPackPluginManager The plugin manager.
     * @param localizationProvider    The localization provider.
     * @param typeInformationProvider The type information provider.
     * @param uiManager               The UI manager.
     */
    public ActionMetadataPanel(ActionPackPluginManager actionPackPluginManager,
                               LocalizationProvider localizationProvider,
                               TypeInformationProvider typeInformationProvider,
                               UIManager uiManager) {
        this.lightBulbImage = ImageBuilder.buildFor("/resources/images/actions/lightbulb.png");
        this.defaultActionImage = ImageBuilder.buildFor("/resources/images/actions/action_default.png");

        this.actionPackPluginManager = actionPackPluginManager;
        this.localizationProvider = localizationProvider;
        this.typeInformationProvider = typeInformationProvider;
        this.uiManager = uiManager;

        // initUI uses uiManager for fonts and pixel sizes, so it must run after the fields are
        // assigned.
        initUI();
    }

    /**
     * Initializes the panel's user interface.
     */
    private void initUI() {
        /* Inner panel. */
        innerPanel = new JPanel(new BorderLayout());
        innerPanel.setBackground(Color.WHITE);
        innerPanel.setBorder(null);

        /* Title label. */
        actionTitleLabel = new JLabel();
        actionTitleLabel.setOpaque(false);
        actionTitleLabel.setFont(uiManager.getFont(UIManager.FontSize.DEFAULT, Font.BOLD));
        actionTitleLabel.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(10),
                uiManager.getPixelsForDots(10), uiManager.getPixelsForDots(10), uiManager.getPixelsForDots(10)));
        innerPanel.add(actionTitleLabel, BorderLayout.NORTH);

        /* Description text area. */
        actionDescriptionTextArea = new JTextArea();
        actionDescriptionTextArea.setOpaque(true);
        actionDescriptionTextArea.setBackground(Color.WHITE);
        actionDescriptionTextArea.setBorder(BorderFactory.createEmptyBorder(0, uiManager.getPixelsForDots(10),
                0, uiManager.getPixelsForDots(10)));
        actionDescriptionTextArea.setEditable(false);
        actionDescriptionTextArea.setLineWrap(true);
        actionDescriptionTextArea.setWrapStyleWord(true);
        actionDescriptionTextArea.setFont(uiManager.getFont(UIManager.FontSize.MEDIUM));
        final JScrollPane descriptionScrollPane = new JScrollPane();
        descriptionScrollPane.setBorder(null);
        // The text area becomes the viewport's view, so a long description scrolls instead of
        // pushing the metadata rows out of the panel.
        descriptionScrollPane.getViewport().add(actionDescriptionTextArea);
        innerPanel.add(descriptionScrollPane, BorderLayout.CENTER);

        /* Panel holding action metadata. */
        actionMetadataPanel = new JPanel(new VerticalFlowLayout());
        actionMetadataPanel.setOpaque(false);
        actionMetadataPanel.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(10), 0,
                uiManager.getPixelsForDots(10), 0));
        innerPanel.add(actionMetadataPanel, BorderLayout.SOUTH);

        /* Outer panel. */
        setLayout(new BorderLayout());
        setOpaque(false);
        setBorder(null);
        // The width of 1 is a placeholder that the parent's layout overrides. The height is pinned
        // at 200 dots for both the minimum and preferred size.
        setMinimumSize(new Dimension(1, uiManager.getPixelsForDots(200)));
        setPreferredSize(new Dimension(1, uiManager.getPixelsForDots(200)));
        add(innerPanel, BorderLayout.CENTER);

        /* Add listener to viewport that adds a border to the scroll pane
         * in case the vertical scroll bar is shown. */
        descriptionScrollPane.getViewport().addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if(descriptionScrollPane.getVerticalScrollBar().isVisible()) {
                    if (descriptionScrollPane.getBorder() == null) {
                        descriptionScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
                    }
                }
                else {
                    if (descriptionScrollPane.getBorder() != null) {
                        descriptionScrollPane.setBorder(null);
                    }
                }
            }
        });
    }

    /**
     * Sets the panel's preferred size.
     *
     * @param preferredSize The preferred size.
     */
    @Override
    public void setPreferredSize(Dimension preferredSize) {
        // This is forwarded to innerPanel so both report the same size. innerPanel must already
        // exist: initUI creates it before its own call to setPreferredSize.
        innerPanel.setPreferredSize(preferredSize);
        super.setPreferredSize(preferredSize);
    }

    /**
     * Sets the panel's size.
     *
     * @param width  The width.
     * @param height The height.
     */
    @Override
    public void setSize(int width, int height) {
        // Keeps innerPanel the same size as this panel. The same rule applies: innerPanel must
        // exist before this is called.
        innerPanel.setSize(width, height);
        super.setSize(width, height);
    }

    /**
     * Sets the panel's size.
     *
     * @param dimension The panel's size.
     */
    @Override
    public void setSize(Dimension dimension) {
        // Same forwarding as setSize(int, int).
        innerPanel.setSize(dimension);
        super.setSize(dimension);
    }

    /**
     * Returns a localized string for the provided identifier.
     *
     * @param identifier The identifier.
     * @return The localized string.
     */
    private String getLocalizedString(String identifier) {
        return this.localizationProvider.getLocalizedString(identifier);
    }

    /**
     * Displays the metadata of the provided action class.
     *
     * @param actionClass The action class of which to display the metadata.
     */
    public void displayActionMetadata(Class<? extends Action<?, ?, ?>> actionClass) {
        // Set action title.
        actionTitleLabel.setText(actionPackPluginManager.getLocalizedStringForActionClass(actionClass, "title",
                "No title available"));
        // Falls back to the bundled default image when the action pack provides no icon.
        ImageIcon actionIcon = actionPackPluginManager.getIconForActionClass(actionClass);
        if (actionIcon != null) {
            actionTitleLabel.setIcon(actionIcon);
        } else {
            actionTitleLabel.setIcon(defaultActionImage);
        }

        // Set action description.
        actionDescriptionTextArea.setText(actionPackPluginManager.getLocalizedStringForActionClass(
                actionClass, "description", "No description available"));
        // Moves the caret to the start so the view shows the top of the new description rather
        // than following the caret to the end of the text.
        actionDescriptionTextArea.setCaretPosition(0);

        // Add metadata.
        actionMetadataPanel.removeAll();
        ImageIcon icon;
        // At least three entries are expected: first input, second input, output. A slot whose
        // type name equals that of Void gets no row.
        Type[] actionInputOutputTypes = actionPackPluginManager.getInputOutputTypesForActionClass(actionClass);
        // Add all inputs (if present).
        if (!actionInputOutputTypes[0].getTypeName().equals(Void.class.getTypeName())) {
            // Lookup order for the first input's name: the action's "input1" string, then the
            // shared "input" string, then the type's localized name.
            String inputTypeName = null;
            if (inputTypeName == null) {
                inputTypeName = actionPackPluginManager.getLocalizedStringForActionClass(
                        actionClass, "input1", null);
            }
            if (inputTypeName == null) {
                inputTypeName = actionPackPluginManager.getLocalizedStringForActionClass(
                        actionClass, "input", null);
            }
            if (inputTypeName == null) {
                inputTypeName = typeInformationProvider.getLocalizedTypeName(actionInputOutputTypes[0]);
            }
            icon = typeInformationProvider.getIconForType(actionInputOutputTypes[0]);
            // Both input rows use the same "Input" label. Only the value and icon tell them apart.
            addMetadata(getLocalizedString("panel.ActionConfigurationPanel.label.input"), inputTypeName, icon);
        }
        if (!actionInputOutputTypes[1].getTypeName().equals(Void.class.getTypeName())) {
            // The second input looks up "input2" first, then "input", then the type name.
            String inputTypeName = null;
            if (inputTypeName == null) {
                inputTypeName = actionPackPluginManager.getLocalizedStringForActionClass(
                        actionClass, "input2", null);
            }
            if (inputTypeName == null) {
                inputTypeName = actionPackPluginManager.getLocalizedStringForActionClass(
                        actionClass, "input", null);
            }
            if (inputTypeName == null) {
                inputTypeName = typeInformationProvider.getLocalizedTypeName(actionInputOutputTypes[1]);
            }
            icon = typeInformationProvider.getIconForType(actionInputOutputTypes[1]);
            addMetadata(getLocalizedString("panel.ActionConfigurationPanel.label.input"), inputTypeName, icon);
        }
        // Show own row for the output.
        if (!actionInputOutputTypes[2].getTypeName().equals(Void.class.getTypeName())) {
            // The output looks up "output", then the type name.
            String outputTypeName = null;
            if (outputTypeName == null) {
                outputTypeName = actionPackPluginManager.getLocalizedStringForActionClass(
                        actionClass, "output", null);
            }
            if (outputTypeName == null) {
                outputTypeName = typeInformationProvider.getLocalizedTypeName(actionInputOutputTypes[2]);
            }
            icon = typeInformationProvider.getIconForType(actionInputOutputTypes[2]);
            addMetadata(getLocalizedString("panel.ActionConfigurationPanel.label.output"), outputTypeName, icon);
        }

        // The action class must carry ActionMetadata. Otherwise getAnnotation returns null and the
        // platform loop below throws a NullPointerException.
        ActionMetadata actionMetadata = actionClass.getAnnotation(ActionMetadata.class);

        // Show supported platforms.
        StringBuilder supportedPlatformsStringBuilder = new StringBuilder();
        // Only MACOS and WINDOWS are listed, and other values are skipped. The separator is added
        // only after the first name, so [MACOS, WINDOWS] gives "macOS, Windows".
        for (Platform platform : actionMetadata.platforms()) {
            if (platform.equals(Platform.MACOS)) {
                supportedPlatformsStringBuilder.append(supportedPlatformsStringBuilder.length() > 0 ? ", " : "").append("macOS");
            } else if (platform.equals(Platform.WINDOWS)) {
                supportedPlatformsStringBuilder.append(supportedPlatformsStringBuilder.length() > 0 ? ", " : "").append("Windows");
            }
        }
        // An empty platform list, or one with only unlisted values, is shown as "any platform".
        if (supportedPlatformsStringBuilder.length() == 0) {
            supportedPlatformsStringBuilder.append(getLocalizedString("panel.ActionConfigurationPanel.label.anyPlatform"));
        }
        addMetadata(getLocalizedString("panel.ActionConfigurationPanel.label.platforms"),
                supportedPlatformsStringBuilder.toString(), null, false, false);

        // Show action version.
        if (actionMetadata.version() > 0.0) {
            addMetadata(getLocalizedString("panel.ActionConfigurationPanel.label.version"),
                    String.valueOf(actionMetadata.version()), null, false, false);
        }

        // Show action copyright.
        if (!actionMetadata.copyright().trim().equals("")) {
            String copyrightString = actionMetadata.copyright().replaceAll("\\(c\\)", "\u00A9");
            addMetadata(getLocalizedString("panel.ActionConfigurationPanel.label.copyright"),
                    copyrightString, null, false, false);
        }

        // Show website.
        if (!actionMetadata.website().trim().equals("")) {
            // The website is the only row shown as a clickable link.
            addMetadata(getLocalizedString("panel.ActionConfigurationPanel.label.website"),
                    actionMetadata.website(), null, true, false);
        }

        actionMetadataPanel.revalidate();
    }

    /**
     * Displays the "getting started" information.
     */
    public void displayGettingStartedInformation() {
        // Set label to "getting started".
        actionTitleLabel.setText(getLocalizedString("panel.ActionConfigurationPanel.label.gettingStarted"));
        actionTitleLabel.setIcon(lightBulbImage);

        // Set description to the "getting started" message.
        actionDescriptionTextArea.setText(getLocalizedString("panel.ActionConfigurationPanel.message.gettingStarted"));
        actionDescriptionTextArea.setCaretPosition(0);

        // Show no metadata.
        actionMetadataPanel.removeAll();

    }

    /**
     * Adds metadata information, which will be shown if an action is selected.
     *
     * @param title The title of the metadata information.
     * @param value The value of the metadata information.
     * @param icon  An icon that should be used to represent the metadata value.
     */
    private void addMetadata(String title, String value, ImageIcon icon) {
        // Input and output rows use this overload: not a link, highlighted.
        addMetadata(title, value, icon, false, true);
    }

    /**
     * Adds metadata information, which will be shown if an action is selected.
     *
     * @param title       The title of the metadata information.
     * @param value       The value of the metadata information.
     * @param icon        An icon that should be used to represent the metadata value.
     * @param isLink      If set to {@code true}, the value is shown as link which will be opened
     *                    in the default system browser. If set to {@code false} nothing will
     *                    happen.
     * @param highlighted If set to {@code true}, the metadata information will be emphasized;
     *                    otherwise it is shown in gray.
     */
    private void addMetadata(String title, String value, ImageIcon icon, boolean isLink, boolean highlighted) {
        JPanel metadataPanel = new JPanel(new BorderLayout());
        metadataPanel.setOpaque(false);
        metadataPanel.setBorder(null);

        // Set title of metadata information.
        JLabel metadataTitleLabel = new JLabel(title + ": ", JLabel.RIGHT);
        metadataTitleLabel.setOpaque(false);
        metadataTitleLabel.setPreferredSize(new Dimension(uiManager.getPixelsForDots(100),
                metadataTitleLabel.getPreferredSize().height));
        metadataTitleLabel.setFont(uiManager.getFont(UIManager.FontSize.SMALL, Font.BOLD));
        if (!highlighted) {
            metadataTitleLabel.setForeground(Color.GRAY);
        }
        metadataPanel.add(metadataTitleLabel, BorderLayout.WEST);

        // Set value of metadata information.
        JLabel metadataTextLabel;
        if (!isLink) {
            metadataTextLabel = new JLabel(value);
        } else {
            // The anchor only styles the text. The click is handled by the mouse listener below.
            metadataTextLabel = new JLabel("<html><body><a href=\"" + value + "\">"
                    + value + "</a></body></html>");
        }
        metadataTextLabel.setIcon(icon);
        metadataTextLabel.setOpaque(false);
        metadataTextLabel.setFont(uiManager.getFont(UIManager.FontSize.SMALL));
        if (!highlighted) {
            metadataTextLabel.setForeground(Color.GRAY);
        }
        if (isLink) {
            metadataTextLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
            metadataTextLabel.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        // value is the method parameter captured by the listener. A value that
                        // does not parse as a URI, or a failed browser launch, is ignored with no
                        // message to the user.
                        Desktop.getDesktop().browse(new URI(value));
                    } catch (URISyntaxException | IOException ex) {
                        // Do nothing.
                    }
                }
            });
        }
        metadataPanel.add(metadataTextLabel, BorderLayout.CENTER);
        actionMetadataPanel.add(metadataPanel);
    }

}
