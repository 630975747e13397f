/*
 * Runs navigation as a chain of ListDialog lists. showNavigationDialog builds the top list from
 * project counts, permission checks and whether a GPS client exists. A click is matched by the
 * entry's text; it either sends a command through MainActivity.utils at once or opens a further
 * list whose click sends it. Only one ListDialog is held: showList closes the current one before
 * opening the next, and each final choice closes it. Travel on a road spans three lists and keeps
 * the road and direction in fields until a vehicle is chosen. The automaticJump toggle lets
 * automaticNavigate resend the GPS position.
 */
package zaltaro.gui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import belsato.client.R;

import zaltaro.A3sBlob;
import zaltaro.MainActivity;
import zaltaro.ProjectInfo;
import zaltaro.Utils;

/**
 * Navigation dialog for ZaltaRo: jump to a camera, travel on a road, fly on a flypath, drive,
 * walk, run a script or an animation, and jump to the GPS position, as the project and the
 * permissions allow. The server answers with the new navigation mode.
 */
public class NavigateActivity {

	public static final String TAG = "NavigateActivity.java";

	private MainActivity clientActivity;
	private Context context;
	private ListDialog dialog;
	/**
	 * Off at start, flipped by the toggle entry in the top list, and read by automaticNavigate.
	 */
	private boolean automaticJump = false;

	// Choices made so far for a travel on a road
	private int travelRoad;
	/**
	 * travelRoad and travelDirection are set by the road and direction lists and read only when
	 * the vehicle list is clicked.
	 */
	private byte travelDirection;

	NavigateActivity(Context c, MainActivity m){
		clientActivity = m;
		context = c;
	}

	public boolean isDialogShowing(){
		// No dialog exists until the first showList.
		if(dialog != null)
			return dialog.isShowing();
		else
			return false;
	}

	public void CloseDialog(){
		if(dialog != null)
			dialog.dismissDialog();
	}

	private ProjectInfo project(){
		return clientActivity.getProject();
	}

	private boolean permitted(int type){
		// Only a result of exactly 1 counts as permitted; each entry below passes its own value
		// (1, 2, 4, 8 or 16).
		return clientActivity.getPermission().permissionsCheck(type) == 1;
	}

	/**
	 * The entries that exist, in the order MainActivity.CannotNavigate checks them.
	 */
	private String[] MakeItemList(){
		ArrayList<String> list = new ArrayList<String>();
		// The camera entry needs no permission check, only at least one camera.
		if(project().getCameraCount() > 0)
			list.add(clientActivity.getString(R.string.L_JUMP_TO_POSITION));
		if(permitted(1) && project().getRoadCount() > 0)
			list.add(clientActivity.getString(R.string.L_TRAVEL_ON_ROAD));
		if(permitted(2) && project().getFlyPathCount() > 0)
			list.add(clientActivity.getString(R.string.L_TRAVEL_ON_FLYPATH));
		if(permitted(4) && project().getDrivePointCount() > 0)
			list.add(clientActivity.getString(R.string.L_DRIVE_AROUND));
		if(permitted(8))
			list.add(clientActivity.getString(R.string.L_WALK_AROUND));
		if(permitted(16) && project().getScriptCount() > 0)
			list.add(clientActivity.getString(R.string.L_EXECUTE_SCRIPT));
		// Both GPS entries appear only when a GPS client exists, and the toggle's label shows the
		// current state of automaticJump.
		if(clientActivity.getGPSClient() != null){
			list.add(clientActivity.getString(R.string.L_JUMP_TO_CURRENT_POSITION));
			list.add(clientActivity.getString(automaticJump ? R.string.L_AUTOMATIC_JUMP_ON : R.string.L_AUTOMATIC_JUMP_OFF));
		}
		return list.toArray(new String[list.size()]);
	}

	public void showNavigationDialog(){
		showList(clientActivity.getString(R.string.L_NAVIGATE), MakeItemList(), navigateItemClickCallback());
	}

	private void showList(String title, String[] items, AdapterView.OnItemClickListener listener){
		// Closing first keeps at most one list open; each close also runs ListDialog's dismiss
		// listener, which may bring the help back.
		CloseDialog();
		dialog = new ListDialog(context, clientActivity, title, 0, items, listener);
		dialog.showDialog();
	}

	/** Positions of the on-road roads among all roads. */
	private ArrayList<Integer> onRoads(){
		ArrayList<Integer> roads = new ArrayList<Integer>();
		// Scans every drive point and keeps the positions whose off-road value is 0. For example,
		// values 1, 0, 0 give positions 1 and 2.
		for(int i = 0; i < project().getDrivePointCount(); i++)
			if(project().getRoadIsOffRoad(i) == 0)
				roads.add(i);
		return roads;
	}

	public AdapterView.OnItemClickListener navigateItemClickCallback(){
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Entries are matched by their text, as in ParticipateActivity.
				String item = (String)((ListView)parent).getItemAtPosition(position);

				// Because entries are optional, their positions shift; for example, with no
				// cameras the road entry sits at position 0, so the label text is what identifies
				// each entry.
				if(item.equals(clientActivity.getString(R.string.L_JUMP_TO_POSITION))){
					String[] cameras = new String[project().getCameraCount()];
					for(int i = 0; i < cameras.length; i++)
						cameras[i] = project().getCamera(i);
					// No indexes are passed, so the chosen camera's list position is sent as its
					// number.
					showList(item, cameras, commandClickCallback(Utils.UCW_COMMAND_CHANGE_CAMERA, null));
				}else if(item.equals(clientActivity.getString(R.string.L_TRAVEL_ON_ROAD))){
					// Final so the inner listener can map the clicked row back to its road
					// position.
					final ArrayList<Integer> roads = onRoads();
					String[] names = new String[roads.size()];
					for(int i = 0; i < names.length; i++)
						names[i] = project().getRoadName(roads.get(i));
					showList(clientActivity.getString(R.string.L_TRAVEL_SELECT_ROAD), names, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The road's project index is stored, not its position in the list.
							travelRoad = project().getRoadIndex(roads.get(position));
							showDirectionList();
						}
					});
				}else if(item.equals(clientActivity.getString(R.string.L_TRAVEL_ON_FLYPATH))){
					String[] names = new String[project().getFlyPathCount()];
					int[] indexes = new int[names.length];
					for(int i = 0; i < names.length; i++){
						names[i] = project().getFlyPathName(i);
						indexes[i] = project().getFlyPathIndex(i);
					}
					// The flypaths' project indexes go with the names, so the click sends an index
					// rather than the row position.
					showList(item, names, commandClickCallback(Utils.UCW_COMMAND_START_FLY, indexes));
				}else if(item.equals(clientActivity.getString(R.string.L_DRIVE_AROUND))){
					String[] names = new String[project().getDrivePointCount()];
					int[] indexes = new int[names.length];
					for(int i = 0; i < names.length; i++){
						names[i] = project().getRoadName(i);
						indexes[i] = project().getRoadIndex(i);
					}
					// Lists every drive point, using getRoadName and getRoadIndex for each
					// position.
					showList(clientActivity.getString(R.string.L_CHOOSE_DRIVE_START), names, commandClickCallback(Utils.UCW_COMMAND_START_DRIVE, indexes));
				}else if(item.equals(clientActivity.getString(R.string.L_WALK_AROUND))){
					try {
						// Walking needs no further choice, so the command goes out and the list
						// closes.
						MainActivity.utils.inform(MainActivity.client, (byte)0, Utils.UCW_COMMAND_START_WALK);
					} catch (IOException e) { Log.e(TAG, "IOException @ walk"); }
					CloseDialog();
				}else if(item.equals(clientActivity.getString(R.string.L_EXECUTE_SCRIPT))){
					String[] names = new String[project().getScriptCount()];
					for(int i = 0; i < names.length; i++)
						names[i] = project().getScriptName(i);
					showList(item, names, scriptClickCallback());
				}else if(item.equals(clientActivity.getString(R.string.L_JUMP_TO_CURRENT_POSITION))){
					// The list is closed before any GPS notice is shown.
					CloseDialog();
					String notice = jumpToCurrentPosition();
					if(notice != null)
						clientActivity.showGPSNoticeDialog(notice);
				}else if(item.equals(clientActivity.getString(R.string.L_AUTOMATIC_JUMP_ON))
						|| item.equals(clientActivity.getString(R.string.L_AUTOMATIC_JUMP_OFF))){
					// The top list is rebuilt so its toggle entry shows the new label.
					automaticJump = !automaticJump;
					showNavigationDialog();
				}
			}
		};
	}

	private void showDirectionList(){
		String[] directions = { clientActivity.getString(R.string.L_TRAVEL_START_TO_END), clientActivity.getString(R.string.L_TRAVEL_END_TO_START) };
		showList(clientActivity.getString(R.string.L_TRAVEL_SELECT_DIRECTION), directions, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position doubles as the direction byte that is sent.
				travelDirection = (byte)position;
				String[] vehicles = new String[project().getVehicleCount()];
				for(int i = 0; i < vehicles.length; i++)
					vehicles[i] = project().getVehicleName(i);
				showList(clientActivity.getString(R.string.L_TRAVEL_SELECT_VEHICLE), vehicles, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Road, direction (0 start to end, 1 end to start) and vehicle, one byte each
						byte[] travel = { (byte)travelRoad, travelDirection, (byte)project().getVehicleIndex(position) };
						try {
							MainActivity.utils.informBytes(MainActivity.client, (byte)0, Utils.UCW_COMMAND_START_TRAVEL, travel);
						} catch (IOException e) { Log.e(TAG, "IOException @ travel"); }
						CloseDialog();
					}
				});
			}
		});
	}

	/**
	 * Sends the command with the chosen entry's index, or with its position when no indexes are
	 * given.
	 */
	private AdapterView.OnItemClickListener commandClickCallback(final byte command, final int[] indexes){
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					MainActivity.utils.informInteger(MainActivity.client, (byte)0, command, indexes == null ? position : indexes[position]);
				} catch (IOException e) { Log.e(TAG, "IOException @ commandClickCallback"); }
				CloseDialog();
			}
		};
	}

	private AdapterView.OnItemClickListener scriptClickCallback(){
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Animation scripts start with the animation command and all others with the
				// script command; both send the script's project index.
				byte command = project().getScriptIsAnimation(position) ? (byte)Utils.UCW_COMMAND_START_ANIMATION : Utils.UCW_COMMAND_EXECUTE_SCRIPT;
				try {
					MainActivity.utils.informInteger(MainActivity.client, (byte)0, command, project().getScriptIndex(position));
				} catch (IOException e) { Log.e(TAG, "IOException @ scriptClickCallback"); }
				CloseDialog();
			}
		};
	}

	/**
	 * Sends the GPS position (longitude, altitude, latitude) when it is known and inside the
	 * project.
	 * @return the notice to show when it is not, null when the jump was sent
	 */
	private String jumpToCurrentPosition(){
		// The checks run in this order: enabled, position known, inside the project; the first
		// that fails chooses the notice.
		if(!clientActivity.getGPSClient().isEnabeled())
			return clientActivity.getString(R.string.L_GPS_DISABLED);
		if(!clientActivity.getGPSClient().isPositionSetted())
			return clientActivity.getString(R.string.L_GPS_POSITION_SEARCHING);
		if(!clientActivity.isGPSWithinProjectCoordinate())
			return clientActivity.getString(R.string.L_GPS_NOT_IN_RANGE);
		try {
			// Three floats are written in longitude, altitude, latitude order, and the blob's
			// buffer is sent as the payload.
			A3sBlob position = new A3sBlob();
			position.WriteFloat((float) clientActivity.getGPSClient().getCurrentLongitude());
			position.WriteFloat((float) clientActivity.getGPSClient().getCurrentAltitude());
			position.WriteFloat((float) clientActivity.getGPSClient().getCurrentLatitude());
			MainActivity.utils.informBytes(MainActivity.client, (byte)0, Utils.UCW_COMMAND_JUMP_TO_CURRENT_POSITION, position.buffer);
		} catch (IOException e) { Log.e(TAG, "IOException @ jumpToCurrentPosition"); }
		// Null is returned even when sending failed, since an IOException is only logged.
		return null;
	}

	/**
	 * Called on each new GPS fix: with the automatic jump on and control held, the view follows
	 * the position while it lies inside the project.
	 */
	public void automaticNavigate(){
		// The returned notice is dropped here, so a failed check sends nothing and shows nothing.
		if(automaticJump && MainActivity.getUserControl() == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && clientActivity.getProject() != null)
			jumpToCurrentPosition();
	}
}
