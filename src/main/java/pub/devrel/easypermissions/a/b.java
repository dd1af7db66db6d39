package pub.devrel.easypermissions.a;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.e.a.i;

class b extends c<AppCompatActivity> {

    public b(AppCompatActivity host) {
        super(host);
    }

    @Override
    public Context a() {
        return c();
    }

    @Override
    public void a(int requestCode, String... perms) {
        ActivityCompat.requestPermissions(c(), perms, requestCode);
    }

    @Override
    public boolean a(String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(c(), perm);
    }

    @Override
    public i b() {
        return c().k();
    }
}
