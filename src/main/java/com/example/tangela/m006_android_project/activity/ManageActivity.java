/*
 * Lists the stored timers from TimerDB and lets the user select, edit, delete or add them. The
 * rows in datas back ManageAdapter, and checknum counts checked rows, so edit shows only for
 * exactly one selection and delete for at least one. DataChanged runs on every onStart and after
 * AddManageActivity returns result 207. It rebuilds datas and the shared MyApplication lists:
 * TimerArraylist holds the ids present in the table, and AddTimer holds the unused ids from 1 to
 * 10. Adding and editing go through AddManageActivity with request code 1; on back, result 205 is
 * set if such a change came back.
 */
package com.example.tangela.m006_android_project.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.adapter.ManageAdapter;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.TimerDB;
import com.example.tangela.m006_android_project.mode.Manage;
import com.example.tangela.m006_android_project.util.SPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class  ManageActivity extends AppCompatActivity {
	/**
	 * Cleared and refilled in place, never reassigned, and each change is followed by
	 * notifyDataSetChanged.
	 */
	private List<Manage> datas = new ArrayList<>();

	Context context;
	TextView manage_add,tv_manage_delete,tv_manage_edit;
	LinearLayout ly_manage_all;
	ImageView iv_manage_all;
	ListView list_manage;
	ManageAdapter manageAdapter;
	/**
	 * Checked-row count kept by hand on each toggle, select-all, edit and delete rather than
	 * recounted from datas.
	 */
	int  checknum=0;
    /**
     * Set only by a 207 result from AddManageActivity; deletions alone leave it false.
     */
    boolean IsChangeData=false;

    TimerDB timerDB;
      @Override
      protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage);
		context=this;
		 timerDB=new TimerDB(context);
		 init();
	}
  
	/**
	 * initDatas must fill datas before the adapter is built, and the adapter must exist before
	 * onStart calls DataChanged, which notifies it.
	 */
	private void init() {
		ly_manage_all=(LinearLayout) findViewById(R.id.ly_manage_all);
		ly_manage_all.setSelected(false);
		iv_manage_all=(ImageView) findViewById(R.id.iv_manage_all);
		list_manage=(ListView) findViewById(R.id.list_manage);
		tv_manage_delete=(TextView) findViewById(R.id.tv_manage_delete);
        tv_manage_edit=(TextView) findViewById(R.id.tv_manage_edit);
		manage_add=(TextView) findViewById(R.id.manage_add);
    	  initDatas();
		 manageAdapter = new ManageAdapter(context, datas);
		 list_manage.setAdapter(manageAdapter);
		 list_manage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                tv_manage_delete.setVisibility(View.VISIBLE);
				// The row's ViewHolder comes from the view tag; copying the toggled checkbox state
				// into the model keeps datas in step with the screen.
				ManageAdapter.ViewHolder holder = (ManageAdapter.ViewHolder) view.getTag();
				holder. cb_manage_item.toggle(); 
				datas.get(position).setChecked(holder. cb_manage_item.isChecked());
				if(holder. cb_manage_item.isChecked()){ checknum++; }else{checknum--;}
                // Edit needs exactly one target; for example, checknum 2 hides it.
                if(checknum==1){tv_manage_edit.setVisibility(View.VISIBLE);}else{tv_manage_edit.setVisibility(View.INVISIBLE);}
				 if(checknum==0){ tv_manage_delete.setVisibility(View.INVISIBLE);iv_manage_all.setSelected(false);ly_manage_all.setSelected(false);}
				Log.e("tag", "timerfragment==checknum===" + checknum);
			}
		});
	}


	/**
	 * Cursor column 0 is the timer id, column 1 is shown with the minute suffix, and column 2
	 * passes straight to Manage.
	 */
	private void initDatas()
	 {
			 datas.clear();
			 Cursor ti=timerDB.QueryAllTimer(context);
			 int id;
			 while (ti.moveToNext())
			 {
				 Log.e("tag","timerfragment==ti==="+ti.getString(1)+"===sp=TimerManageDeleted=="+SPUtils.get(context,"TimerManageDeleted",false));
                 id=R.mipmap.icon_default;
                 // While TimerManageDeleted is true, every row gets the default icon; otherwise
                 // ids 1, 2 and 3 map to the tv, sport and home_work icons.
                 if((boolean)
                  SPUtils.get(context,"TimerManageDeleted",false)){
                      id=R.mipmap.icon_default;
                 }else{
                     if(ti.getInt(0)==1){
                         id=R.mipmap.tv;
                     }else if(ti.getInt(0)==2){
                         id=R.mipmap.sport;
                     }else if(ti.getInt(0)==3){
                         id=R.mipmap.home_work;
                     }else{id=R.mipmap.icon_default;}
                 }

                 // Ten is the cap: the add button hides once the table holds 10 or more timers.
                 if(ti.getCount()>=10)
                 {
                     manage_add.setVisibility(View.INVISIBLE);
                 }
                 else  { manage_add.setVisibility(View.VISIBLE);}
                 Manage manage = new Manage( ti.getString(1)+getResources().getString(R.string.minute),ti.getString(2),id ,ti.getInt(0));
				 datas.add(manage);
			 }
             ti.close();
	    }


  @Override
      protected void onStart() {
          super.onStart();
          Log.e("tag","timerfragment==onStart===");
          DataChanged();
      }
  /**
   * Click handler for the screen's buttons, dispatching on the clicked view id.
   */
  public void ManageBtn(View v)
   {
		 switch (v.getId()) {
		case R.id.manage_back: 
            if(IsChangeData){
              Intent m = new Intent();
               setResult(205,m);
            }
			finish();
			break; 
		case R.id.manage_add:
              Intent im=new Intent(context,AddManageActivity.class);
              im.putExtra("ManageStyle","add");
              Log.e("tag","=====Manageactivity===add==MyApplication.AddTimer.get(0)=="+MyApplication.AddTimer.get(0));
              // After DataChanged, AddTimer's first element is the lowest free id; with timers 1
              // and 2 stored it holds 3 through 10, so the new timer gets id 3.
              im.putExtra("DataID",Integer.valueOf(MyApplication.AddTimer.get(0).toString()));
              startActivityForResult(im,1);
			break; 
		case R.id.ly_manage_all:
			 if(ly_manage_all.isSelected()){
			      iv_manage_all.setSelected(false);
			      ly_manage_all.setSelected(false);
                  tv_manage_delete.setVisibility(View.INVISIBLE );
                for(int i=0;i<datas.size();i++){datas.get(i).setChecked(false);}
                 checknum=0;
			 }else{
				 iv_manage_all.setSelected(true);
			     ly_manage_all.setSelected(true);
                 tv_manage_delete.setVisibility(View.VISIBLE );
                for(int i=0;i<datas.size();i++){datas.get(i).setChecked(true);}
                 checknum=datas.size();
			 }
             manageAdapter.notifyDataSetChanged();
			break; 
     case R.id.tv_manage_edit:
            // Keeps the id of the last checked row; since edit shows only at checknum 1, that is
            // the single selected timer.
            int upid=0;
          for (Iterator<Manage> itup = datas.iterator();itup.hasNext();)
            {
                 Manage g=itup.next();
                 if(g.isChecked()) upid=g.getId();
            }
          Intent edit=new Intent(context,AddManageActivity.class);
          edit.putExtra("ManageStyle","update");
          edit.putExtra("DataID",upid);
          startActivityForResult(edit,1);
            // DataChanged runs again in onStart on return and rebuilds datas.
            checknum=0;
          tv_manage_edit.setVisibility(View.INVISIBLE );
           break;
          case R.id.tv_manage_delete:
              Log.e("tag","timerfragment=删除=checknum===" + checknum+"---datas.size()--"+datas.size()) ;
                // Checking every row before deleting sets TimerManageDeleted, which switches later
                // rows to the default icon.
                if    (checknum == datas.size()) {
                 SPUtils.put(context,"TimerManageDeleted",true);
                }
              // Removing through the iterator avoids ConcurrentModificationException while walking
              // datas. Each removed id is deleted from the table, appended back to the AddTimer
              // pool and dropped from TimerArraylist.
              for (Iterator<Manage> it =datas.iterator();it.hasNext();)
              {
                 Manage g=it.next();
                 if(g.isChecked()) {it.remove();
                   timerDB.DeleteSong(context,g.getId());
                     MyApplication.AddTimer.add(g.getId());
                     for(Iterator<Integer> sListIterator = MyApplication.TimerArraylist.iterator(); sListIterator.hasNext();){
                         int e = sListIterator.next();
                         if(e == g.getId()) {
                             sListIterator.remove();
                         }
                     }
                 }
              }
              checknum=0;
              manageAdapter.notifyDataSetChanged();
              iv_manage_all.setSelected(false);
              ly_manage_all.setSelected(false);
              tv_manage_delete.setVisibility(View.INVISIBLE);
              tv_manage_edit.setVisibility(View.INVISIBLE);
             // The table is re-queried so the add button reflects the count after deletion; for
             // example, deleting one of 10 timers shows it again.
             Cursor timer=timerDB.QueryAllTimer(context);
              if(timer.getCount()>=10)
              {
                  manage_add.setVisibility(View.INVISIBLE);
              }
              else  {
                  manage_add.setVisibility(View.VISIBLE);
              }
              timer.close();
              break;
        default:
            break;
        }
      }

/**
 * Resets AddTimer to ids 1 to 10, then strikes out each id found in the table, so it ends as the
 * ascending set of free ids while TimerArraylist gathers the used ones in cursor order.
 */
private void DataChanged()
{
    datas.clear();
    MyApplication.TimerArraylist.clear();
    MyApplication.AddTimer.clear();
     for(int i=1;i<11;i++){ MyApplication.AddTimer.add(i);}
    Cursor ti=timerDB.QueryAllTimer(context);
    int id;
    while (ti.moveToNext())
    {
        MyApplication.TimerArraylist.add(ti.getInt(0));
        Log.e("tag","=Manageactivity==DataChanged==ti==="+ti.getString(1));
        for(Iterator<Integer> sListIterator = MyApplication.AddTimer.iterator(); sListIterator.hasNext();){
            int e = sListIterator.next();
        if(e == ti.getInt(0)) {
                sListIterator.remove();
            }
              }
        id= R.mipmap.icon_default;
        if((boolean)  SPUtils.get(context,"TimerManageDeleted",false)){
             id= R.mipmap.icon_default;
        }
        else{
            if(ti.getInt(0)==1){
            id= R.mipmap.tv;
        }else if(ti.getInt(0)==2){
            id= R.mipmap.sport;
        }else if(ti.getInt(0)==3){
            id= R.mipmap.home_work;
        }else{id= R.mipmap.icon_default;}
        }

        if(ti.getCount()>=10)
        {
            manage_add.setVisibility(View.INVISIBLE);
        }
        else  {
            manage_add.setVisibility(View.VISIBLE);
        }
        Manage manage = new Manage( ti.getString(1)+getResources().getString(R.string.minute),ti.getString(2),id ,ti.getInt(0));
        datas.add(manage);
    }
    ti.close();
    // The rebuilt rows are all unchecked, so the selection and its buttons start over too.
    checknum=0;
    iv_manage_all.setSelected(false);
    ly_manage_all.setSelected(false);
    tv_manage_delete.setVisibility(View.INVISIBLE);
    tv_manage_edit.setVisibility(View.INVISIBLE);
    // The adapter must already exist; init creates it in onCreate, which always precedes onStart.
    manageAdapter.notifyDataSetChanged(); 
}

   @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request 1 with result 207 marks the data as changed for the 205 reply.
    if(requestCode==1&&resultCode==207)
    {
       Log.e("tag", "=Manageactivity==onActivityResult====");
         IsChangeData=true;
        DataChanged(); 
    }
}
  
}
