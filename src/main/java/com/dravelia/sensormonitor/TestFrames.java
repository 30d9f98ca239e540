/*
 * Keeps an ordered list of per-port sensor frames, creates or reconnects them as serial ports or
 * imported history files appear, and routes mouse clicks and drawing to them. The shared
 * CurrentState picks one of three modes. When maximize is set, all graphs are overlaid. When
 * selectedFrame is a valid index, only that frame is shown. Otherwise a grid is used, drawn one
 * cell per drawFrames call. Click handlers return the frame index to select next, or -1 for none.
 * These indices shift when a frame is removed.
 */
package com.dravelia.sensormonitor;

import com.dravelia.sensor.CurrentState;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.MouseButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestFrames
{
	private static final Logger LOG = LoggerFactory.getLogger(TestFrames.class);
	
	/**
	 * Frames are kept sorted by port index by addWindowInOrder. Indices into this list are what
	 * selectedFrame and the click results refer to.
	 */
	private final List<TestFrame> frames = new ArrayList<>();
	private final CurrentState    state;
	private final PortUtils       portUtils;
	/**
	 * The width, height and mExpect fields are cached from the latest drawFrames call so the grid
	 * and maximized painters can use them.
	 */
	private double                width;
	private double                height;
	private final ActionCallback  actionCallback;
	private String                mExpect;
	
	/**
	 * Next grid cell to paint, from 0 to rows*cols-1. It persists across drawFrames calls.
	 */
	private int                   frameId = 0;

	public TestFrames(CurrentState aState, ActionCallback aCallback)
	{
		actionCallback = aCallback;
		state     = aState;
		portUtils = new PortUtils();
	}

	public int getFrameCount()               { return frames.size(); }
	public TestFrame getFrame(int aIndex)    { return frames.get(aIndex); }
	public int getFrameId()                  { return frameId; }

	/***********************************************************************************/

	/* Mouse Drag, Click */

	public int mouseStartDrag(double aNewZoomX, double aNewZoomY)
	{
		// Only the first frame whose area contains the point counts. The result is -1 if none
		// does.
		int i = 0;

		for(TestFrame frame : frames)
		{
			if(frame.mouseIsOver(aNewZoomX, aNewZoomY))
				return i;

			i++;
		}

		return -1;
	}

	public int mouseClicked(int aSelectedFrame, double aX, double aY, MouseButton aButton)
	{
		// A click while maximized only leaves maximized mode and selects nothing.
		if(state.maximize)
		{
			state.maximize = false;
			return -1;
		}

		// With a frame selected, the click goes to that frame wherever it lands. Otherwise the
		// frame under the point is searched.
		if(aSelectedFrame > -1)
			return selectedFrameClick(aSelectedFrame, aX, aY, aButton);

		return processWindowClick(aSelectedFrame, aX, aY, aButton);
	}

	/* Selected Frame Click */

	private int selectedFrameClick(int aSelectedFrame, double aX, double aY, MouseButton aButton)
	{
		TestFrame frame = frames.get(aSelectedFrame);

		if(aButton == MouseButton.PRIMARY)
		{
			// A primary click that misses every button, or closes the frame, deselects it.
			if(wasButtonClicked(frame, aX, aY) > 0)
				return aSelectedFrame;
			else
				return -1;
		}
		else
		if(aButton == MouseButton.SECONDARY)
		{
			// A secondary click drops the sensor connection and its collected data but keeps the
			// frame selected.
			frame.sensor.disconnect("MouseButton.SECONDARY");
			frame.sensor.sensorData.clear();
		}

		return aSelectedFrame;
	}

	private int wasButtonClicked(TestFrame aFrame, double aX, double aY)
	{
		// Codes 0 to 4 are handled below. Any other code, such as a miss, yields -1.
		int ret = aFrame.wasButtonClicked(aX, aY);

		if(ret == 0) /* close */
		{
			aFrame.setButtonActionText("Closing...");
			aFrame.sensor.disconnect("Close button clicked");
			// Both callers return right after this, so the frame list is not iterated again once
			// it has changed.
			frames.remove(aFrame);
			return 0;
		}

		if(ret == 1) /* print labels */
		{
			aFrame.setButtonActionText("Print labels...");
			actionCallback.action(aFrame, ret);
			return 1;
		}

		if(ret == 2) /* open sensor detail */
		{
			try
			{
				// The MAC is URL-encoded so any reserved characters become percent escapes in the
				// query string.
				String url =
					  "https://www.dravelia.com/averages?ids="
					+ URLEncoder.encode(aFrame.sensor.sensorProperties.getMac(), "US-ASCII");

				Utils.openLink(url);
				aFrame.setButtonActionText("Open sensor detail...");
			}
			catch(Exception e)
			{
				// A failure to open the link is only logged, and code 2 is still returned.
				LOG.error(e.toString(), e);
			}

			return 2;
		}

		if(ret == 3) /* print package label */
		{
			aFrame.setButtonActionText("Print package label...");
			actionCallback.action(aFrame, ret);
			return 3;
		}

		if(ret == 4) /* toggle ignoring the port */
		{
			// The ignore state is read back after toggling, so the sensor flag matches what
			// PortUtils now holds.
			portUtils.toggleIgnore(aFrame.portInfo.getPortName());
			if(portUtils.mustIgnore(aFrame.portInfo.getPortName()))
			{
				aFrame.sensor.setDoNotUsePort(true);
			}
			else
			{
				aFrame.sensor.setDoNotUsePort(false);
			}
			return 4;
		}

		return -1;
	}

	/**
	* Overall window click
	*/

	private int processWindowClick(int aSelectedFrame, double aX, double aY, MouseButton aButton)
	{
		int i = 0;

		for(TestFrame frame : frames)
		{
			if(frame.mouseIsOver(aX, aY))
			{
				if(aButton == MouseButton.SECONDARY)
					return aSelectedFrame;
				else
				if(aButton == MouseButton.PRIMARY)
				{
					// This is reached only with no selection. A hit button runs its action and
					// keeps that, while a click elsewhere on the frame selects it by index. A
					// secondary click over a frame returns the incoming value, so nothing is
					// selected.
					if(wasButtonClicked(frame, aX, aY) > -1)
						return aSelectedFrame;
					else
						return i;
				}
			}

			i++;
		}

		return -1;
	}

	public void setNewZoom(int aZoomIndex, double aNewZoomX, double aNewZoomY, double aNewZoomW, double aNewZoomH)
	{
		// An index of -1 from mouseStartDrag means nothing to zoom.
		if(aZoomIndex > -1)
		{
			TestFrame frame = frames.get(aZoomIndex);
			frame.zoom(aNewZoomX, aNewZoomY, aNewZoomW, aNewZoomH);
		}
	}

	/***********************************************************************************/

	/* General */


	public void searchPorts()
	{
		// Every call rescans all ports. Ports that already have a frame are updated instead of
		// added again.
		List<String> names = portUtils.getPortNames();
		for(String portName : names)
			processPort(portName, true, portUtils.mustIgnore(portName));
	}

	/**
	 * A connected frame only gets handleConnected. A disconnected one is reconnected if aEnabled
	 * is set. An unknown port gets a new frame inserted in port order.
	 */
	private void processPort(String aPortName, boolean aEnabled, boolean aDoNotUsePort)
	{
		TestFrame frame;
		int updateAt = -1;
		int ii = 0;

		/* find port */
		for(TestFrame frm : frames)
		{
			if(frm.getPortInfo().getPortName().equals(aPortName))
			{
				/* update */
				if(frm.sensor.isConnected())
				{
					frm.sensor.handleConnected();
					return;
				}

				updateAt = ii;

				break;
			}

			ii++;
		}

		/* found the port to update */
		if(updateAt > -1)
		{
			frame = frames.get(updateAt);

			if(frame == null)
				frames.set(updateAt, new TestFrame(aPortName, aEnabled, aDoNotUsePort));
			else
			{
				/* Connect attempt */
				if(aEnabled)
					frame.sensor.connect();
			}

			return;
		}

		/* didn't find the port to update */
		addWindowInOrder(new TestFrame(aPortName, aEnabled, aDoNotUsePort));
	}

	void addWindowInOrder(TestFrame aNewFrame)
	{
		// For existing indices 1, 3, 5 and a new index 4, the loop stops at 5 and inserts at
		// position 2. Equal indices go after existing ones, and a larger index is appended.
		int usePosition = aNewFrame.getPortInfo().getPortIndex();
		int addAt = -1;
		int ii = 0;

		for(TestFrame frm : frames)
		{
			int index = frm.getPortInfo().getPortIndex();
			if(usePosition < index)
			{
				addAt = ii;
				break;
			}

			ii++;
		}

		if(addAt > -1)
			frames.add(addAt, aNewFrame);
		else
			frames.add(aNewFrame);

		saveFrameList();
	}

	/**
	 * Saves the port names of all frames, in their current order, to portlist.txt
	 */

	private void saveFrameList()
	{
		List<String> portlist = new ArrayList<>();

		for(TestFrame frame : frames)
			portlist.add(frame.getPortInfo().getPortName());

		// The file holds the list's toString form, such as "[a, b]".
		PaFileUtils.saveToFile("portlist.txt", portlist.toString());
	}

	/***********************************************************************************/

	/* Draw Graphs Mode */

	public void drawNotations(Draw aOs, double aMouseX, double aMouseY, String aExpect)
	{
		// Modes are chosen in the same order as in drawFrames.
		if(state.maximize)
			showAllNotations(aOs, aMouseX, aMouseY, aExpect);
		else
		if(state.selectedFrame > -1)
			frames.get(state.selectedFrame).drawNotations(aOs, aMouseX, aMouseY, aExpect, state);
		else
			showNormalNotations(aOs, aMouseX, aMouseY, aExpect);
	}

	private void showAllNotations(Draw aOs, double aMouseX, double aMouseY, String aExpect)
	{
		for(TestFrame frame : frames)
			frame.drawNotations(aOs, aMouseX, aMouseY, aExpect, state);
	}

	/**
	 * Every frame gets the mouse position relative to the top-left of the frame under the mouse,
	 * or 0,0 if none. For example, mouse (250,130) over a frame at (200,100) gives (50,30).
	 */
	private void showNormalNotations(Draw aOs, double aMouseX, double aMouseY, String aExpect)
	{
		double xOffset = 0;
		double yOffset = 0;

		for(TestFrame frame : frames)
		{
			if(frame.mouseIsOver(aMouseX, aMouseY))
			{
				xOffset = aMouseX - frame.getX();
				yOffset = aMouseY - frame.getY();
				break;
			}
		}

		showAllNotations(aOs, xOffset, yOffset, aExpect);
	}

	/***********************************************************************************/

	/* Draws sub-frames */

	public boolean drawFrames(Draw aFrame, double aMouseX, double aMouseY, double aWidth, double aHeight, String aExpect)
	{
		// Reports whether the mouse is over a button in selected or grid mode. Maximized mode
		// always returns false.
		boolean ret = false;

		width   = aWidth;
		height  = aHeight;
		mExpect = aExpect;

		if(state.maximize)
			showMaximized(aFrame);
		else
		if(state.selectedFrame > -1)
		{
			TestFrame frame = frames.get(state.selectedFrame);
			frame.draw(aFrame, aMouseX, aMouseY, aExpect, state, 0, 0, width, height);
			ret = frame.checkButtons(aMouseX, aMouseY);
		}
		else
		{
			showNormalData(aFrame, aMouseX, aMouseY);
			ret = checkButtons(aMouseX, aMouseY);
		}

		return ret;
	}

	public boolean checkButtons(double aMouseX, double aMouseY)
	{
		boolean ret = false;

		// The || short-circuits, so once a frame reports true the later frames are not checked.
		for(TestFrame frame : frames)
			ret = ret || frame.checkButtons(aMouseX, aMouseY);

		return ret;
	}

	private void showNormalData(Draw aOs, double aMouseX, double aMouseY)
	{
		// Utils returns {0,0} for no frames, which returns here. For example, 5 frames in 600x400
		// give a cell side of about 219. Its floor/ceil tries end at 2 rows by 3 cols.
		int[] rowsCols = Utils.calculateRowsAndColumnsNeeded(frames.size(), width, height);
		if(rowsCols == null || rowsCols.length == 0 || rowsCols[1] == 0)
			return;
		int rows = rowsCols[0];
		int cols = rowsCols[1];

		double w = width / cols;
		double h = height / rows;

		// Continuing the example, w=200 and h=200, and cell 4 lands at (200,200). Cell 5 gets only
		// background because no frame 5 exists.
		if(frameId < rows * cols)
		{
			double wOffset = w * (frameId % cols);
			double hOffset = h * (frameId / cols);

			aOs.fill(Draw.BGCOLOR[0], Draw.BGCOLOR[1], Draw.BGCOLOR[2]);
			aOs.rect(wOffset, hOffset, w, h);

			if(frameId < frames.size())
			{
				TestFrame frame = frames.get(frameId);

				frame.draw(
					aOs,
					aMouseX,
					aMouseY,
					mExpect,
					state,
					wOffset,
					hOffset,
					w,
					h);
			}

			frameId++;
		}

		// This wraps after the last cell. It also resets a frameId left past a grid that shrank,
		// in which case nothing was painted on this call.
		if(frameId > rows * cols - 1)
		{
			state.lookAtZoom();
			frameId = 0;
		}
	}

	/**
	 * Draws:
	 *   Overall background
	 *   Graphs per frame
	 */

	private void showMaximized(Draw aOs)
	{
		int wOffset  = 0;
		int hOffset  = 0;

		/* White background */

		aOs.fill(0xff); // .. white
		// The background rectangle reaches one pixel past each edge of the area.
		aOs.rect(wOffset - 1, hOffset - 1, width + 2, height + 2);

		int i = 0;
		for(TestFrame frame : frames)
		{
			// Every frame draws over the same full area. The last argument is true only for the
			// first frame.
			frame.drawGraphs(
				aOs,
				state,
				wOffset,
				hOffset,
				width,
				height,
				i <= 0);

			i++;
		}
	}

	/***********************************************************************************/

	/* Other */

	public List<String> getMacList()
	{
		// MACs are returned in frame order.
		List<String> list = new ArrayList<>();

		for(TestFrame frame : frames)
			list.add(frame.sensor.sensorProperties.getMac());

		return list;
	}

	/**
	 * Add history records when importing file with history records
	 */

	public void addHistory(String aString)
	{
		if(aString.contains(".log") || aString.contains(".csv"))
		{
			// The file name without its extension becomes the port name, such as "COM3.log" to
			// "COM3". A missing frame is created with aEnabled false, so no connect is attempted.
			String portName = aString.replace(".log", "").replace(".csv", "");
			processPort(portName, false, portUtils.mustIgnore(portName));
			TestFrame frame = findFrame(portName);

			if(frame != null)
			{
				frame.populateData(PaFileUtils.readFile(aString));
				// Sorting is needed because the imported records are appended to the data.
				frame.sensor.sensorData.sort();
			}
		}
	}

	private TestFrame findFrame(String aPortName)
	{
		for(TestFrame frame : frames)
		{
			if(frame.portInfo.getPortName().equals(aPortName))
				return frame;
		}

		return null;
	}

	public void shutdown()
	{
		// Each sensor is disconnected and cleared before the list itself is emptied.
		for(TestFrame frame : frames)
		{
			frame.sensor.disconnect("TestFrame.shutdown");
			frame.sensor.sensorData.clear();
		}

		frames.clear();
	}
}
