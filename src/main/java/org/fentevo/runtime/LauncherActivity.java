package org.fentevo.runtime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Imports a SIPL file with the document picker and opens it in the toolkit. */
public class LauncherActivity extends Activity {
    @Override public void onCreate(Bundle b){ super.onCreate(b); if(b==null) pick(); }
    private void pick(){ Intent picker=new Intent(Intent.ACTION_OPEN_DOCUMENT); picker.addCategory(Intent.CATEGORY_OPENABLE); picker.setType("*/*");
        startActivityForResult(picker,1); }
    /**
     * Request 1 is the picker, whose cancel closes the launcher; request 2 is the toolkit, after
     * which the picker opens again.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data);
        if(request==2){ pick(); return; }
        if(result!=RESULT_OK||data==null||data.getData()==null){ finish(); return; }
        try{ byte[] program; try(InputStream stream=getContentResolver().openInputStream(data.getData())){
                if(stream==null) throw new IOException("Cannot read "+data.getData()); program=bounded(stream,1048576); }
            File entry=new File(getFilesDir(),"main.sipl"); try(FileOutputStream out=new FileOutputStream(entry)){ out.write(program); }
            startActivityForResult(new Intent(this,ToolkitActivity.class).putExtra("entry",entry.getAbsolutePath())
                .putExtra("workspace",getFilesDir().getAbsolutePath()),2);
        }catch(Exception error){ Toast.makeText(this,error.toString(),Toast.LENGTH_LONG).show(); pick(); } }
    /**
     * Reads the whole stream, failing once it holds more than limit bytes.
     */
    static byte[] bounded(InputStream stream,int limit) throws IOException{ ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] buffer=new byte[8192];
        for(int n;(n=stream.read(buffer))>=0;){ if(out.size()+n>limit) throw new IOException("Larger than "+limit+" bytes"); out.write(buffer,0,n); }
        return out.toByteArray(); }
}
