/*
 * Builds the configure list from the user's permissions and the project's counts, shows it in a
 * ListDialog, and turns each pick into a server command or a second list. Only one ListDialog is
 * open at a time, because showList closes the previous one first. The context, visibility and
 * scenario-start sublists send the picked position. The admin entries change the admin password
 * through Permission and then refresh the GUI. The traffic and environment checks mirror the
 * values last passed to setTraffic and setEnvironment.
 */
package zaltaro.gui;

import android.app.AlertDialog;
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
 * Configuration dialog for ZaltaRo: traffic and environment switches, context, visibility list,
 * scenarios and the administrator mode, as the project and the permissions allow.
 */
public class ConfigureActivity {

	public static final String TAG = "ConfigureActivity.java";

	private MainActivity clientActivity;
	private Context context;
	private ListDialog dialog;
	private InputDialog adminDialog;
	private boolean traffic = false;
	private boolean environment = false;

	ConfigureActivity(Context c, MainActivity m){
		clientActivity = m;
		context = c;
	}

	public boolean isDialogShowing(){
		if(dialog != null)
			return dialog.isShowing();
		else
			return false;
	}

	public void CloseDialog(){
		if(dialog != null)
			dialog.dismissDialog();
	}

	/** Keeps the switch in step with the server. */
	public void setTraffic(boolean value){
		traffic = value;
	}

	public void setEnvironment(boolean value){
		environment = value;
	}

	private ProjectInfo project(){
		return clientActivity.getProject();
	}

	/**
	 * Only a result of exactly 1 counts as permitted.
	 */
	private boolean permitted(int type){
		return clientActivity.getPermission().permissionsCheck(type) == 1;
	}

	/**
	 * The entries that exist, as MainActivity.CannotConfigure decides.
	 */
	private String[] MakeItemList(){
		ArrayList<String> list = new ArrayList<String>();
		// The numbers are the types passed to permissionsCheck: 512 for traffic and environment,
		// 64 for context, 1024 for visibility and 32 for scenarios. The last three also need at
		// least one project entry to appear.
		if(permitted(512)){
			list.add(clientActivity.getString(R.string.L_ENABLE_TRAFFIC));
			list.add(clientActivity.getString(R.string.L_ENABLE_ENVIRONMENT));
		}
		if(permitted(64) && project().getContextCount() > 0)
			list.add(clientActivity.getString(R.string.L_CHANGE_CONTEXT));
		if(permitted(1024) && project().getVisibilityListCount() > 0)
			list.add(clientActivity.getString(R.string.L_CHANGE_VISIBILITY));
		if(permitted(32) && project().getScenariiCount() > 0)
			list.add(clientActivity.getString(R.string.L_CHANGE_SCENARIO));
		// The admin entries appear only when an admin password is set, offering leave or enter
		// depending on adminCheck.
		if(!clientActivity.getPermission().getAdminPassword().equals("")){
			if(clientActivity.getPermission().adminCheck())
				list.add(clientActivity.getString(R.string.L_LEAVE_ADMINISTRATOR_MODE));
			else
				list.add(clientActivity.getString(R.string.L_ADMIN_MODE));
		}
		return list.toArray(new String[list.size()]);
	}

	public void showConfigureDialog(){
		String[] items = MakeItemList();
		showList(clientActivity.getString(R.string.L_CONFIGURE), 2, items, configureItemClickCallback());
		// Checked entries are found by their text because positions shift with the permissions.
		// For example, without type 512 the traffic and environment entries are absent and nothing
		// is checked.
		for(int i = 0; i < items.length; i++){
			if(items[i].equals(clientActivity.getString(R.string.L_ENABLE_TRAFFIC)))
				dialog.setItemChecked(i, traffic);
			if(items[i].equals(clientActivity.getString(R.string.L_ENABLE_ENVIRONMENT)))
				dialog.setItemChecked(i, environment);
		}
	}

	/**
	 * Closing the previous dialog first keeps a single dialog open. The type is passed straight to
	 * ListDialog: 2 for the main list, 1 for visibility and 0 for the others.
	 */
	private void showList(String title, int type, String[] items, AdapterView.OnItemClickListener listener){
		CloseDialog();
		dialog = new ListDialog(context, clientActivity, title, type, items, listener);
		dialog.showDialog();
	}

	private void send(byte command, int value){
		try {
			// A negative value sends the bare command, and zero or more is sent as an integer.
			// That is why the stop-scenarios path calls informInteger itself, since it has to send
			// -1.
			if(value < 0)
				MainActivity.utils.inform(MainActivity.client, (byte)0, command);
			else
				MainActivity.utils.informInteger(MainActivity.client, (byte)0, command, value);
		} catch (IOException e) { Log.e(TAG, "IOException @ send"); }
	}

	public AdapterView.OnItemClickListener configureItemClickCallback(){
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Entries are matched by their text, as in ParticipateActivity.
				String item = (String)((ListView)parent).getItemAtPosition(position);

				// The toggle only asks the server; the checkmark changes on the next setTraffic or
				// setEnvironment call.
				if(item.equals(clientActivity.getString(R.string.L_ENABLE_TRAFFIC))){
					send(Utils.UCW_COMMAND_TOGGLE_TRAFFIC, -1);
					CloseDialog();
				}else if(item.equals(clientActivity.getString(R.string.L_ENABLE_ENVIRONMENT))){
					send(Utils.UCW_COMMAND_TOGGLE_ENVIRONMENT, -1);
					CloseDialog();
				}else if(item.equals(clientActivity.getString(R.string.L_CHANGE_CONTEXT))){
					String[] contexts = new String[project().getContextCount()];
					for(int i = 0; i < contexts.length; i++)
						contexts[i] = project().getContext(i);
					// The sublist replaces this dialog, and picking a context sends its position
					// as the index.
					showList(item, 0, contexts, sendClickCallback(Utils.UCW_COMMAND_CHANGE_CONTEXT));
				}else if(item.equals(clientActivity.getString(R.string.L_CHANGE_VISIBILITY))){
					String[] lists = new String[project().getVisibilityListCount()];
					for(int i = 0; i < lists.length; i++)
						lists[i] = project().getVisibility(i);
					showList(item, 1, lists, sendClickCallback(Utils.UCW_COMMAND_CHANGE_VISIBILITY));
					// The current visibility list is checked after showList, because the dialog
					// only exists once it has been shown.
					dialog.setItemChecked(project().getCurrentVisibilityList(), true);
				}else if(item.equals(clientActivity.getString(R.string.L_CHANGE_SCENARIO))){
					String[] actions = { clientActivity.getString(R.string.L_CURRENT_SCENARIO),
							clientActivity.getString(R.string.L_START_NEW_SCENARIO),
							clientActivity.getString(R.string.L_STOP_ALL_SCENARIOS) };
					showList(item, 0, actions, scenarioClickCallback());
				}else if(item.equals(clientActivity.getString(R.string.L_ADMIN_MODE))){
					CloseDialog();
					showAdminPasswordDialog();
				}else if(item.equals(clientActivity.getString(R.string.L_LEAVE_ADMINISTRATOR_MODE))){
					// Clearing the admin password makes the next list offer the enter-admin entry
					// again.
					clientActivity.getPermission().permissionsClearAdminPassword();
					CloseDialog();
					MainActivity.updateGUI();
				}
			}
		};
	}

	private AdapterView.OnItemClickListener sendClickCallback(final byte command){
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position equals the project index, because each sublist is filled in order
				// from 0 up to its count.
				send(command, position);
				CloseDialog();
			}
		};
	}

	/**
	 * Current scenarios lists the running ones, as the server tells (status byte, count, then the
	 * index of each); start lists them all; stop sends -1.
	 */
	private AdapterView.OnItemClickListener scenarioClickCallback(){
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position == 0){
					ArrayList<String> running = new ArrayList<String>();
					try {
						byte[] reply = MainActivity.utils.execute(MainActivity.client, (byte)0, Utils.UCW_COMMAND_GET_RUNNING_SCENARIOS);
						A3sBlob blob = new A3sBlob(reply);
						// A status byte other than 0, or any failure, leaves the list empty, and
						// the list still opens. For example, a reply of status 0, count 2, then 3
						// and 5 lists project scenarios 3 and 5.
						if(blob.ReadByte() == 0){
							int count = blob.ReadInt();
							for(int i = 0; i < count; i++)
								running.add(project().getScenario(blob.ReadInt()));
						}
					} catch (Exception e) { Log.e(TAG, "Impossible to retrieve the running scenarios."); }
					showList(clientActivity.getString(R.string.L_CURRENT_SCENARIO), 0, running.toArray(new String[running.size()]), null);
				}else if(position == 1){
					String[] scenarios = new String[project().getScenariiCount()];
					for(int i = 0; i < scenarios.length; i++)
						scenarios[i] = project().getScenario(i);
					showList(clientActivity.getString(R.string.L_START_NEW_SCENARIO), 0, scenarios, sendClickCallback(Utils.UCW_COMMAND_CHANGE_SCENARIO));
				}else{
					try {
						MainActivity.utils.informInteger(MainActivity.client, (byte)0, Utils.UCW_COMMAND_CHANGE_SCENARIO, -1);
					} catch (IOException e) { Log.e(TAG, "IOException @ stop scenarios"); }
					CloseDialog();
				}
			}
		};
	}

	private void showAdminPasswordDialog(){
		// The password dialog is built once and reused, and its input is cleared before each
		// showing so an earlier entry does not remain.
		if(adminDialog == null)
			adminDialog = new InputDialog(clientActivity, clientActivity.getString(R.string.L_ENTER_ADMIN_PASSWORD), true, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adminDialog.dismissDialog();
					// A result of 0 means the password was refused and an error alert is shown;
					// the GUI is refreshed either way.
					if(clientActivity.getPermission().permissionsUpdateAdminPassword(adminDialog.getInputText()) == 0)
						new AlertDialog.Builder(clientActivity).setTitle(R.string.L_ERROR_MESSAGE)
								.setMessage(R.string.L_INVALID_PASSWORD).setPositiveButton(R.string.L_OK, null).show();
					MainActivity.updateGUI();
				}
			});
		adminDialog.setInputText("");
		adminDialog.showDialog(clientActivity.getMainFrame());
	}
}
