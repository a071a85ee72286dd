/*
 * Manages the files whose names end with a given extension in a directory, treating the directory
 * itself as installed, its "install" subfolder as pending installation and its "staged" subfolder
 * as added this session. Adding copies chosen files into staged. Removing only records names,
 * which savePreferences stores in the application preferences as an indexed list with a count.
 * savePreferences also moves the staged files into install. loadPreferences, which the frame calls
 * at start and on cancel, creates the subfolders, deletes staged files, reloads the removal names
 * and rebuilds the list. The list shows the union of the three folders minus the names marked for
 * removal, sorted.
 */
package de.welribex.base.util.ui.panel;

import de.welribex.base.Starter;
import de.welribex.base.application.LocalizationProvider;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.dialog.JExtendedOpenDialog;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.list.JExtendedList;
import de.welribex.base.util.UIUtil;
import de.welribex.system.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;

public class ExtensionPreferencesTabPanel extends AbstractPreferencesTabPanel {
	
	private LocalizationProvider localizationProvider;
	/**
	 * The parent of the "install" and "staged" subfolders. Only regular files directly inside it
	 * count as installed.
	 */
	private Path extensionDirectoryPath;
	/**
	 * Used both as a file-name suffix filter and as part of the preference keys.
	 */
	private String fileExtension;
	
	private JList<String> extensionList;
	private JButton addButton;
	private JButton removeButton;
	
	/**
	 * List of extensions that are marked for removal
	 */
	private List<String> extensionsToRemove;
	
	/**
	 * Constructor
	 * 
	 * @param localizationProvider
	 * @param extensionDirectoryPath
	 * @param fileExtension
	 */
	public ExtensionPreferencesTabPanel(LocalizationProvider localizationProvider, Path extensionDirectoryPath, String fileExtension) {
		this.localizationProvider = localizationProvider;
		this.extensionDirectoryPath = extensionDirectoryPath;
		this.fileExtension = fileExtension;
		
		this.extensionsToRemove = new ArrayList<String>();
		
		initUI();
	}
	
	private void initUI() {
		// main panel
		setLayout(new BorderLayout());
		
		// margin for the description label
		UIManager uiManager = Starter.getApplication().getUIManager();
		Insets marginInsets = javax.swing.UIManager.getInsets("CheckBox.margin");
		// A new Insets is built, rather than the one taken from the look-and-feel defaults being
		// changed, and it adds extra top spacing scaled through the UI manager.
		marginInsets = new Insets(marginInsets.top + uiManager.getPixelsForDots(10), marginInsets.left, marginInsets.bottom, marginInsets.right);
		
		// list panel
		
		extensionList = new JExtendedList<String>(new DefaultListModel<String>());
		
		JScrollPane listPane = new JScrollPane();
		listPane.setBorder(null);
		
		listPane.getViewport().setBackground(Color.WHITE);
		listPane.getViewport().add(extensionList);
		
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.setOpaque(true);
		listPanel.setBackground(Color.WHITE);
		listPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		listPanel.add(listPane, BorderLayout.CENTER);
		
		addButton = new JButton();
		
		addButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_add.png"));
		addButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_add_pressed.png"));
		addButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_add_disabled.png"));
		addButton.setToolTipText(localizationProvider.getLocalizedString("panel.ExtensionPreferencesTabPanel.button.addExtension"));
		
		removeButton = new JButton();
		
		removeButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove.png"));
		removeButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove_pressed.png"));
		removeButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove_disabled.png"));
		removeButton.setToolTipText(localizationProvider.getLocalizedString("panel.ExtensionPreferencesTabPanel.button.removeExtension"));
		
		JToolBar listToolbar = UIUtil.createMiniToolbar(addButton, removeButton);
		
		listPanel.add(listToolbar, BorderLayout.SOUTH);
		
		// extension description label
		
		JTextPane extensionDescriptionLabel = new JTextPane();
		extensionDescriptionLabel.setText(localizationProvider.getLocalizedString("panel.ExtensionPreferencesTabPanel.label.extensionDescriptionLabel", Starter.getApplication().getApplicationName()));
		// The pane acts as a wrapping, read-only label. With no highlighter, text selection is not
		// painted.
		extensionDescriptionLabel.setHighlighter(null);
		extensionDescriptionLabel.setOpaque(false);
		extensionDescriptionLabel.setEditable(false);
		if (Starter.getApplication().getPlatform() == Platform.MACOS) {
			extensionDescriptionLabel.setBorder(BorderFactory.createEmptyBorder(0, uiManager.getPixelsForDots(5), uiManager.getPixelsForDots(10), uiManager.getPixelsForDots(5)));
		}
		else {
			extensionDescriptionLabel.setMargin(marginInsets);
		}		
		
		// layout
		
		add(extensionDescriptionLabel, BorderLayout.NORTH);
		add(listPanel, BorderLayout.CENTER);
		
		addActionListeners();
		// Nothing is selected yet, so this starts with the remove button disabled.
		validateButtons();
	}
	
	private void addActionListeners() {
		addButton.addActionListener((ev) -> {
			handleAddExtensions();
		});
		
		removeButton.addActionListener((ev) -> {
			handleRemoveExtensions();
		});
		
		extensionList.addListSelectionListener((ev) -> {
			validateButtons();
		});
	}
	
	private void handleAddExtensions() {
		String lastExtensionDirectory = Starter.getApplication().getPreferences().get("lastExtensionDirectory", null);
		// A remembered directory that no longer exists is dropped, so the chooser gets null.
		if (lastExtensionDirectory != null && !new File(lastExtensionDirectory).exists()) {
			lastExtensionDirectory = null;
		}
		
		JExtendedOpenDialog chooser = new JExtendedOpenDialog(localizationProvider.getLocalizedString("panel.ExtensionPreferencesTabPanel.label.chooseOneOrMoreExtensions"));
		
		File[] files = chooser.showOpenDialog(this, null, lastExtensionDirectory, fileExtension, true);
		if (files != null && files.length > 0) {
			Path extensionStagingPath = extensionDirectoryPath.resolve("staged");
			// If the staged folder is missing, nothing is copied, but the last directory is still
			// stored and the list is still rebuilt.
			if (extensionStagingPath.toFile().exists() && extensionStagingPath.toFile().isDirectory()) {
				for (File file : files) {
					// Files without the suffix, and anything that is not an existing regular file,
					// are skipped.
					if (!file.getName().endsWith(fileExtension)) continue;
					if (!file.exists() || !file.isFile()) continue;
					
					// The list holds the names from all three folders, so adding a name that is
					// already shown asks before overwriting. A name marked for removal is no
					// longer listed, so it is copied without asking.
					if (!((DefaultListModel<String>) extensionList.getModel()).contains(file.getName())
							|| showOverwriteFileDialog(file.getName())) {
						
						// copy file to staging area
						
						try {
							Path targetPath = extensionStagingPath.resolve(file.getName());
							
							Files.copy(file.toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
	
							// Adding a file again cancels its pending removal, so it shows up in
							// the list once more.
							extensionsToRemove.remove(file.getName());
							
							// Marked modified only after a successful copy; a failed copy prints
							// the error and moves on to the next file.
							setDirty();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// The folder of the first chosen file is remembered for the next chooser.
			if (files[0].getParent() != null) {
				Starter.getApplication().getPreferences().put("lastExtensionDirectory", files[0].getParent());
			}
			
			populateExtensionList();
		}
	}
	
	/**
	 * Display an "overwrite existing file?" dialog
	 * @param fileName
	 * @return whether to overwrite
	 */
	private boolean showOverwriteFileDialog(String fileName) {
		JExtendedDialog dialog = new JExtendedDialog(localizationProvider.getLocalizedString("dialog.OverwriteExtensionDialog.title"),
				localizationProvider.getLocalizedString("dialog.OverwriteExtensionDialog.message", fileName), 
				JOptionPane.WARNING_MESSAGE);
		Object[] options = new Object[] { 
				localizationProvider.getLocalizedString("common.button.ok"), 
				localizationProvider.getLocalizedString("common.button.cancel") 
		};

		dialog.setOptions(options);
		dialog.setInitialValue(options[1]);
		
		Object value = dialog.showDialog(ExtensionPreferencesTabPanel.this);
		// Closing the dialog gives null, which does not equal the OK label and counts as no
		// overwrite.
		return localizationProvider.getLocalizedString("common.button.ok").equals(value);		
	}
	
	private void handleRemoveExtensions() {
		int indices[] = extensionList.getSelectedIndices();
		
		if (indices.length > 0) {
			setDirty();
			
			// Indices are taken from highest to lowest because each removal shifts the later
			// entries. With [1, 3] selected, removing 1 first would move the old index 3 to 2.
			for (int i = indices.length - 1; i >= 0; i--) {
				int theIndex = indices[i];
				String extensionName = extensionList.getModel().getElementAt(theIndex);
				
				// add to list of extensions to be removed
				extensionsToRemove.add(extensionName);
				
				((DefaultListModel<String>) extensionList.getModel()).remove(theIndex);
			}
		}
	}
	
	private void validateButtons() {
		// Remove is enabled only while something is selected; the selection listener calls this on
		// every change.
		removeButton.setEnabled(extensionList.getSelectedIndices().length > 0);
	}
	
	/**
	 * Get the names of all extensions in the extension directory
	 * @return installed extension names
	 */
	private List<String> getInstalledExtensions() {
		List<String> extensions = new ArrayList<String>();
		
		// The isFile filter leaves out the install and staged subfolders. An I/O error while
		// listing yields an empty list.
		if (extensionDirectoryPath.toFile().exists() && extensionDirectoryPath.toFile().isDirectory()) {
			try (Stream<Path> fileStream = Files.list(extensionDirectoryPath)) {
				List<Path> files = fileStream.filter((p) -> {
					return p.toFile().isFile() && p.getFileName().toString().endsWith(fileExtension);
				}).collect(Collectors.toList());
				
				for (Path file : files) {
					extensions.add(file.getFileName().toString());
				}
			} catch (IOException e) {
			}
		}
		
		return extensions;
	}
	
	/**
	 * Get the paths of all extensions waiting in the install directory
	 * @return extension paths to install
	 */
	private List<Path> getExtensionsToInstall() {
		List<Path> extensions = new ArrayList<>();
		
		Path extensionSubDirectoryPath = extensionDirectoryPath.resolve("install");
		// Returns full paths, unlike getInstalledExtensions, so callers can take file names from
		// them.
		if (extensionSubDirectoryPath.toFile().exists() && extensionSubDirectoryPath.toFile().isDirectory()) {
			try (Stream<Path> fileStream = Files.list(extensionSubDirectoryPath)) {
				List<Path> files = fileStream.filter((p) -> {
					return p.toFile().isFile() && p.getFileName().toString().endsWith(fileExtension);
				}).collect(Collectors.toList());
				
				for (Path file : files) {
					extensions.add(file);
				}
			} catch (IOException e) {
			}
		}
		
		return extensions;
	}
	
	/**
	 * Get the paths of all extensions in the staging directory
	 * @return staged extension paths
	 */
	private List<Path> getStagedExtensions() {
		List<Path> extensions = new ArrayList<>();
		
		Path extensionSubDirectoryPath = extensionDirectoryPath.resolve("staged");
		if (extensionSubDirectoryPath.toFile().exists() && extensionSubDirectoryPath.toFile().isDirectory()) {
			try (Stream<Path> fileStream = Files.list(extensionSubDirectoryPath)) {
				List<Path> files = fileStream.filter((p) -> {
					return p.toFile().isFile() && p.getFileName().toString().endsWith(fileExtension);
				}).collect(Collectors.toList());
				
				for (Path file : files) {
					extensions.add(file);
				}
			} catch (IOException e) {
			}
		}
		
		return extensions;		
	}
	
	/**
	 * Get the names of all extensions that are marked for removal
	 * @return extension names marked for removal
	 */
	private List<String> getExtensionsToRemove() {
		List<String> extensionsToRemove = new ArrayList<String>();
		// The keys include the extension text: with ".xyz" they are "removeExtensionCount.xyz" and
		// "removeExtension.xyz.0", "removeExtension.xyz.1" and so on.
		int numExtensionsToRemove = Starter.getApplication().getPreferences().getInt("removeExtensionCount" + fileExtension, 0);
		
		for (int i = 0; i < numExtensionsToRemove; i++) {
			String currentExtensionName = Starter.getApplication().getPreferences().get("removeExtension" + fileExtension + "." + i, null);
			// Missing entries are skipped, so the result can be shorter than the stored count.
			if (currentExtensionName != null) {
				extensionsToRemove.add(currentExtensionName);
			}
		}
		
		return extensionsToRemove;
	}
	
	@Override
	public void savePreferences() {
		// save list of extensions to be removed

		int currentIndex = 0;
		for (String currentExtensionName : extensionsToRemove) {
			// Entries 0 to n-1 are written before the count n. Higher-indexed entries left from an
			// earlier, longer save stay stored but are never read, because reads stop at the
			// count.
			Starter.getApplication().getPreferences().put("removeExtension" + fileExtension + "." + currentIndex, currentExtensionName);
			currentIndex++;
		}
		
		Starter.getApplication().getPreferences().putInt("removeExtensionCount" + fileExtension, currentIndex);
		
		// move newly added extensions to installed area
		
		moveStagedExtensions();
	}
	
	@Override
	public void loadPreferences() {
		// create directories if they don't exist
		
		createDirectories();
		
		// remove the extensions in the staging area
		// these have not been saved and thus should not be installed
		
		deleteStagedExtensions();
		
		extensionsToRemove = getExtensionsToRemove();
		
		// populate list
		
		populateExtensionList();
	}
	
	private void deleteStagedExtensions() {
		// A failed delete prints its error, and the loop goes on with the next file.
		for (Path currentExtensionPath : getStagedExtensions()) {
			try {
				if (currentExtensionPath.toFile().exists()) {
					Files.delete(currentExtensionPath);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void moveStagedExtensions() {
		Path installedExtensionPath = extensionDirectoryPath.resolve("install");
		
		if (installedExtensionPath.toFile().exists() && installedExtensionPath.toFile().isDirectory()) {
			for (Path currentExtensionPath : getStagedExtensions()) {
				try {
					if (currentExtensionPath.toFile().exists()) {
						// REPLACE_EXISTING overwrites a pending install of the same name with the
						// newer staged copy.
						Files.move(currentExtensionPath, installedExtensionPath.resolve(currentExtensionPath.getFileName()), StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Populate the list with all installed extensions (except those to be removed)
	 */
	private void populateExtensionList() {
		List<String> installedExtensions = getInstalledExtensions();
		
		// Names are merged without duplicates. For example, installed [b], install [a, b], staged
		// [c] and removal [b] give [a, c].
		for (Path p : getExtensionsToInstall()) {
			if (!installedExtensions.contains(p.getFileName().toString())) {
				installedExtensions.add(p.getFileName().toString());
			}
		}
	
		for (Path p : getStagedExtensions()) {
			if (!installedExtensions.contains(p.getFileName().toString())) {
				installedExtensions.add(p.getFileName().toString());
			}
		}
		
		// remove extensions that are going to be removed
		installedExtensions.removeAll(extensionsToRemove);
		
		// Sorted in natural String order, which is case-sensitive.
		Collections.sort(installedExtensions);
		
		// populate list
		
		DefaultListModel<String> listModel = (DefaultListModel<String>) extensionList.getModel();
		
		// The model is cleared and refilled, so the current selection is lost.
		listModel.clear();
		
		for (String currentExtension : installedExtensions) {
			listModel.addElement(currentExtension);
		}
	}
	
	private void createDirectories() {
		try {
			Path installedExtensionPath = extensionDirectoryPath.resolve("install");
			if (!installedExtensionPath.toFile().exists()) {
				// createDirectories also creates a missing extension directory. A failure prints
				// its error; later steps check that each folder exists before using it.
				Files.createDirectories(installedExtensionPath);
			}
			
			Path stagedExtensionPath = extensionDirectoryPath.resolve("staged");
			if (!stagedExtensionPath.toFile().exists()) {
				Files.createDirectories(stagedExtensionPath);
			}	
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
