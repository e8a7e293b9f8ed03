/*
 * Drives the installer's Swing windows from a test thread. Loading the class swaps in a security
 * manager that records the status of a System.exit reached through installer code and blocks it
 * with a SecurityException. It also starts a daemon thread that answers each showing message
 * dialog with OK and keeps the dialog's text in messages. launch starts the installer, await and
 * awaitExit poll the event thread for a result, and find searches component trees.
 */
package com.telranex.installer;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Test helper: starts the installer as its main does, finds its components, catches the installer's
 * System.exit, and answers its message dialogs with OK as a user would, keeping their texts.
 */
public final class Gui {
	/**
	 * Filled by the closer thread and read by tests, so it is a copy-on-write list that both
	 * threads can share.
	 */
	public static final List<Object> messages = new CopyOnWriteArrayList<Object>();
	private static volatile Integer exitStatus;

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// A Runtime frame on the stack marks a call through System.exit. Frames from Gui
				// itself, including this anonymous class, do not count as installer code.
				StackTraceElement[] stack = Thread.currentThread().getStackTrace();
				boolean exits = Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("java.lang.Runtime"));
				boolean fromInstaller = Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("com.telranex.installer.")
						&& !f.getClassName().startsWith(Gui.class.getName()));
				if (exits && fromInstaller) {
					exitStatus = status;
					// Throwing stops the exit, so the test JVM keeps running and awaitExit sees
					// the recorded status.
					throw new SecurityException("System.exit(" + status + ")");
				}
			}
		});
		// Runs as a daemon so it never keeps the JVM alive, and queues pressOk on the event thread
		// every 50 ms.
		Thread closer = new Thread(() -> {
			while (true) {
				EventQueue.invokeLater(Gui::pressOk);
				sleep();
			}
		});
		closer.setDaemon(true);
		closer.start();
	}

	private Gui() {
	}

	private static void pressOk() {
		for (Window window : Window.getWindows()) {
			// Only showing dialogs are searched, and the first JOptionPane found in one is
			// answered.
			JOptionPane pane = window instanceof JDialog && window.isShowing() ? find(window, JOptionPane.class, p -> true) : null;
			if (pane != null) {
				messages.add(pane.getMessage());
				find(pane, JButton.class, b -> "OK".equals(b.getText())).doClick();
			}
		}
	}

	/** Disposes of the windows left by an earlier start and starts the installer the way its main does. */
	public static JFrame launch() {
		onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		exitStatus = null;
		InstallerApp.main(new String[0]);
		return await(() -> (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElse(null));
	}

	/** Waits for the installer to call System.exit, and returns its status. */
	public static int awaitExit() {
		return await(() -> exitStatus);
	}

	public static <T> T await(Supplier<T> supplier) {
		// 200 tries with a 50 ms sleep give about ten seconds. Null and Boolean.FALSE both count
		// as not ready, so a Boolean supplier waits for true.
		for (int i = 0; i < 200; i++) {
			T value = onEdt(supplier);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			sleep();
		}
		return fail("timed out waiting");
	}

	/**
	 * Searches breadth-first over the children of root without testing root itself, and returns
	 * null when nothing matches.
	 */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		List<Component> todo = new ArrayList<Component>(Arrays.asList(root.getComponents()));
		while (!todo.isEmpty()) {
			Component c = todo.remove(0);
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				todo.addAll(Arrays.asList(((Container) c).getComponents()));
			}
		}
		return null;
	}

	public static JButton button(Container root, String text) {
		return find(root, JButton.class, b -> text.equals(b.getText()));
	}

	public static void onEdt(Runnable runnable) {
		onEdt(() -> {
			runnable.run();
			return null;
		});
	}

	/**
	 * invokeAndWait blocks until the supplier has run on the event thread. An exception thrown
	 * there comes back wrapped in the AssertionError.
	 */
	public static <T> T onEdt(Supplier<T> supplier) {
		AtomicReference<T> result = new AtomicReference<T>();
		try {
			EventQueue.invokeAndWait(() -> result.set(supplier.get()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return result.get();
	}

	private static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
	}
}
