/*
 * Runs the installer as a single-window Swing Application Framework app. The window has a header
 * image, an instruction label, a CardLayout with one card per InstallerStep, and Cancel, Previous
 * and Next buttons. The steps list and the index field hold the wizard position. onNext and
 * onPrevious move the index, show the matching card by step ID, refresh button text, enablement
 * and instruction text from the new step, and then call next or previous on the step being left.
 * Steps can also change button state through enableNext, enablePrevious and changeNextText, and
 * these rely on startup having built the buttons first.
 */
package com.telranex.installer;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallerApp extends SingleFrameApplication {
	private final Logger log = LoggerFactory.getLogger(InstallerApp.class);

	private JPanel cards;

	private JButton buttonNext;
	private JButton buttonPrevious;

	private JLabel instructionalTextLabel;
	/**
	 * Ordered wizard steps; the position in this list is the page order, and index points at the
	 * current step.
	 */
	private List<InstallerStep> steps;
	private int index = 0;

	public InstallerApp() {
		log.info("Installer starting");
		steps = new ArrayList<InstallerStep>();
		// The EULA step is added first, so the wizard opens on it.
		steps.add(new EULAStep(this));
		steps.add(new FileCopyStep(this));
	}

	public static void main(String[] args) {
		Application.launch(InstallerApp.class, args);
	}

	/**
	 * The index is decremented before the lookup, so at index 0 steps.get(-1) would throw. The
	 * button is only enabled while the current step's hasPrevious returns true.
	 */
	private void onPrevious() {
		InstallerStep existing_step = steps.get(index);
		CardLayout cl = (CardLayout) (cards.getLayout());
		index--;
		InstallerStep prev_step = steps.get(index);
		cl.show(cards, prev_step.getId());
		buttonPrevious.setText(prev_step.getPreviousText());
		buttonNext.setText(prev_step.getNextText());
		buttonPrevious.setEnabled(prev_step.hasPrevious());
		buttonNext.setEnabled(prev_step.hasNext());
		instructionalTextLabel.setText(steps.get(index).getInstructionalText());
		existing_step.previous();
	}

	private void onNext() {
		InstallerStep existing_step = steps.get(index);
		CardLayout cl = (CardLayout) (cards.getLayout());
		// With two steps, moving from index 1 to 2 takes the else branch: next is called on the
		// final step and the process exits with status 0 instead of showing a card.
		index++;
		if (index < steps.size()) {
			InstallerStep step = steps.get(index);
			cl.show(cards, step.getId());
			buttonNext.setText(step.getNextText());
			buttonPrevious.setEnabled(step.hasPrevious());
			buttonNext.setEnabled(step.hasNext());
			instructionalTextLabel.setText(steps.get(index).getInstructionalText());
			// The outgoing step's next runs after the new card is already visible.
			existing_step.next();
		} else {
			InstallerStep step = steps.get(index - 1);
			step.next();
			System.exit(0);
		}
	}

	public ResourceMap getResourceMap() {
		return getContext().getResourceMap();
	}

	/**
	 * Each step's getContent is called once here during startup, so EULAStep's digest check and
	 * possible exit happen before the window is shown.
	 */
	public JPanel getContentPanel() {
		ActionMap map = getContext().getActionMap();
		ResourceMap resourceMap = getContext().getResourceMap();

		JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap 1"));
		mainPanel.setBackground(Color.WHITE);

		// Add panel for header, will add picture to it
		JPanel headerPanel = new JPanel(new MigLayout("insets 0,wrap 1"));
		// Add Picture to header Panel
		try {
			// The header image path comes from the resource key header.image; a failed read is
			// only printed, and the header stays empty.
			BufferedImage myPicture = ImageIO.read(InstallerApp.class.getResourceAsStream(resourceMap.getString("header.image")));
			// Settings for label with image
			JLabel picLabel = new JLabel(new ImageIcon(myPicture));
			picLabel.setPreferredSize(new Dimension(650, 94));

			headerPanel.setBackground(Color.WHITE);
			headerPanel.add(picLabel, "dock north, w 650!, h 94!");
		} catch (IOException e) {
			e.printStackTrace();
		}

		mainPanel.add(headerPanel);

		JPanel contentPanel = new JPanel(new MigLayout("wrap 1,insets 10 20 10 20"));
		contentPanel.setBackground(Color.WHITE);
		instructionalTextLabel = new JLabel(steps.get(index).getInstructionalText());
		instructionalTextLabel.setFont(new Font(null, Font.PLAIN, 12));
		instructionalTextLabel.setForeground(new Color(70, 151, 180));
		contentPanel.add(instructionalTextLabel);
		// Each card is keyed by its step's getId, which onNext and onPrevious pass to
		// CardLayout.show, so IDs must be unique.
		cards = new JPanel(new CardLayout());
		for (InstallerStep step : steps) {
			cards.add(step.getContent(), step.getId());
		}
		contentPanel.add(cards);

		JButton buttonCancel = new JButton();
		// Cancel uses the framework action bound to the @Action method onCancel.
		buttonCancel.setAction(map.get("onCancel"));
		buttonCancel.setText("Cancel");
		contentPanel.add(buttonCancel, "skip, split 3, align right");

		buttonPrevious = new JButton();
		buttonPrevious.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				onPrevious();
			}
		});
		buttonPrevious.setText(InstallerStep.PREVIOUS);
		// Initial button states come from the first step, so EULAStep's false hasNext leaves Next
		// disabled until it calls enableNext.
		buttonPrevious.setEnabled(steps.get(index).hasPrevious());
		contentPanel.add(buttonPrevious);

		buttonNext = new JButton();
		buttonNext.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				onNext();
			}
		});
		buttonNext.setText(steps.get(index).getNextText());
		buttonNext.setEnabled(steps.get(index).hasNext());
		contentPanel.add(buttonNext);

		mainPanel.add(contentPanel, "gaptop 10, gapbottom 10");

		return mainPanel;
	}

	protected void enablePrevious() {
		buttonPrevious.setEnabled(true);
	}

	/**
	 * Called by steps from their own listeners, for example when the EULA has been scrolled far
	 * enough.
	 */
	protected void enableNext() {
		buttonNext.setEnabled(true);
	}

	protected void changeNextText(String newText) {
		buttonNext.setText(newText);
	}

	@Override
	protected void startup() {
		// The window is fixed at 650x475 and cannot be resized; the icon path comes from the
		// resource key stec.icon.
		JPanel main = getContentPanel();

		getMainFrame().setContentPane(main);
		getMainFrame().setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		getMainFrame().setResizable(false);
		ImageIcon stecIcon = new ImageIcon(InstallerApp.class.getResource(getResourceMap().getString("stec.icon")));

		getMainFrame().setIconImage(stecIcon.getImage());
		getMainFrame().setPreferredSize(new Dimension(650, 475));
		getMainFrame().setBackground(Color.WHITE);
		getMainFrame().pack();
		show(getMainFrame());

		// Escape cancels the installer
		main.registerKeyboardAction(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	@Override
	protected void initialize(String[] strings) {

	}

	@Override
	protected void shutdown() {
		super.shutdown();
	}

	@Action
	public void onCancel() {
		// Ends the JVM immediately with status 0, the same status as finishing the wizard.
		System.exit(0);
	}
}
