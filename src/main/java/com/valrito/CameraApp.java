/*
 * Shows a live camera preview inside a desk window and saves each capture as a JPEG under DCIM.
 * createView builds the views and calls open, which waits for the camera permission before start
 * opens the device. setup then works out orientation, sizes, focus and flash, and preview attaches
 * the surface. The cam field and surfaceOk flag are shared by the surface callbacks and the window
 * lifecycle hooks, so the preview starts from whichever of camera or surface becomes ready second.
 * release drops the device on hide, pause, close and camera switch, and closed keeps start from
 * reopening it after the window closes.
 */
package com.valrito;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Câmera ao vivo dentro de uma janela. Preview via android.hardware.Camera
 * manual e captura pelo callback tradicional takePicture.
 */
class CameraApp extends DeskApp implements SurfaceHolder.Callback {
    private FrameLayout box;
    private SurfaceView sv;
    private TextView msg;
    private ImageView thumb;
    private Button flashBtn;
    private Camera cam;
    /**
     * True between surfaceCreated and surfaceDestroyed; start only begins the preview when it is
     * set, otherwise surfaceCreated does it later.
     */
    private boolean surfaceOk;
    /**
     * Index of the open camera; the switch button increments it and start wraps it back to 0 once
     * it reaches the camera count.
     */
    private int camId;
    private Camera.Size previewSize;
    /**
     * rot is the JPEG rotation passed to Parameters.setRotation; dispDeg is the preview rotation
     * passed to setDisplayOrientation, which fit also reads to swap the aspect ratio.
     */
    private int rot, dispDeg;
    /**
     * closed is set only by onClose and turns every later start into a no-op.
     */
    private boolean busy,closed;
    private File last;
    /**
     * Holds the supported subset of off, auto and on in that order; flashIdx indexes into it and
     * is reset to 0 by setup.
     */
    private final ArrayList<String> flashModes=new ArrayList<>();
    private int flashIdx;

    CameraApp(ValritoActivity c){super(c,"camera");}
    @Override String title(){return Tr.t("Câmera");}
    @Override int defW(){return 640;}
    @Override int defH(){return 480;}

    @Override View createView(){
        LinearLayout col=new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFF000000);

        box=new FrameLayout(ctx);
        sv=new SurfaceView(ctx);
        sv.getHolder().addCallback(this);
        box.addView(sv,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER));
        msg=Ui.label(ctx,"",13,Ui.TEXT);
        msg.setGravity(Gravity.CENTER);
        box.addView(msg,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
        // Refits the surface on every layout change, so resizing the window keeps the sensor
        // aspect ratio.
        box.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
            public void onLayoutChange(View v,int l,int t,int r,int b,int l2,int t2,int r2,int b2){fit();}
        });
        // Height 0 with weight 1 gives the preview box all the height the bottom bar leaves free.
        col.addView(box,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

        LinearLayout bar=Ui.row(ctx);
        bar.setBackgroundColor(0xFF1A1A1A);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(dp(10),dp(6),dp(10),dp(6));
        thumb=new ImageView(ctx);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundDrawable(Ui.rect(0xFF333333,6));
        thumb.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            if(last!=null)ctx.openFile(last);
        }});
        Button sw=Ui.button(ctx,Tr.t("Trocar câmera"));
        sw.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // The id is bumped before reopening; with two cameras, id 1 becomes 2 and start wraps
            // it to 0.
            camId++;release();open();
        }});
        Button shutter=new Button(ctx);
        shutter.setBackgroundDrawable(Ui.states(Ui.rect(0xFFFFFFFF,32),Ui.rect(Ui.ORANGE,32)));
        shutter.setOnClickListener(new View.OnClickListener(){public void onClick(View v){shoot();}});
        /** flash: alterna entre os modos suportados pela câmera. */
        flashBtn=Ui.button(ctx,"Flash");
        flashBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            if(cam==null||flashModes.isEmpty())return;
            // Cycles through the supported modes, e.g. with three modes the index goes 0, 1, 2, 0.
            flashIdx=(flashIdx+1)%flashModes.size();
            try{Camera.Parameters p=cam.getParameters();
                // A rejected mode is ignored, and the label still moves to the new index.
                p.setFlashMode(flashModes.get(flashIdx));cam.setParameters(p);}catch(Exception e){}
            flashLabel();
        }});
        bar.addView(thumb,new LinearLayout.LayoutParams(dp(48),dp(48)));
        bar.addView(new View(ctx),new LinearLayout.LayoutParams(0,1,1));
        bar.addView(sw);
        LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(dp(64),dp(64));
        sp.setMargins(dp(12),0,dp(12),0);
        bar.addView(shutter,sp);
        bar.addView(flashBtn);
        bar.addView(new View(ctx),new LinearLayout.LayoutParams(0,1,1));
        col.addView(bar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // Called last because start and setup write to msg and flashBtn, which must already exist.
        open();
        return col;
    }

    private void open(){
        ctx.withPermission(Manifest.permission.CAMERA,new Runnable(){public void run(){start();}});
    }

    private void start(){
        // Repeated open calls from onShow, onResume or a permission callback do nothing while a
        // camera is already held.
        if(closed||cam!=null)return;
        int n=Camera.getNumberOfCameras();
        if(n==0){msg.setText(Tr.t("Este aparelho não tem câmera"));return;}
        if(camId>=n)camId=0;
        try{cam=Camera.open(camId);}catch(Exception e){
            cam=null;msg.setText(Tr.t("Câmera indisponível (em uso por outro app?)"));return;
        }
        msg.setText("");
        // If setup throws, the device is released so cam is null again and a later open can retry.
        try{setup();if(surfaceOk)preview();}catch(Exception e){
            release();msg.setText(Tr.t("Erro ao configurar a câmera"));
        }
    }

    private void setup(){
        Camera.CameraInfo ci=new Camera.CameraInfo();
        Camera.getCameraInfo(camId,ci);
        int d=ctx.getWindowManager().getDefaultDisplay().getRotation();
        // Maps the display rotation constant 0 to 3 to degrees.
        int deg=d==1?90:d==2?180:d==3?270:0;
        boolean front=ci.facing==Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Front cameras are mirrored, so their angle is subtracted from 360. Back camera,
        // orientation 90, display at 90: dispDeg (90-90+360)%360 = 0 and rot (90+90)%360 = 180.
        // Front camera, orientation 270, display at 0: dispDeg (360-270)%360 = 90 and rot
        // (270+360)%360 = 270.
        dispDeg=(front?(360-(ci.orientation+deg)%360):(ci.orientation-deg+360))%360;
        rot=(front?(ci.orientation-deg+360):(ci.orientation+deg))%360;
        cam.setDisplayOrientation(dispDeg);
        Camera.Parameters p=cam.getParameters();
        // Preview size is capped at 921600 pixels with no aspect constraint, since ar is 0.
        previewSize=best(p.getSupportedPreviewSizes(),921600,0);
        p.setPreviewSize(previewSize.width,previewSize.height);
        // Picture size is capped at 6000000 pixels and must match the preview aspect within 0.05,
        // so the saved frame matches what was shown; best drops the aspect rule if nothing fits.
        Camera.Size pic=best(p.getSupportedPictureSizes(),6000000,(float)previewSize.width/previewSize.height);
        p.setPictureSize(pic.width,pic.height);
        List<String> fm=p.getSupportedFocusModes();
        if(fm!=null){
            // Prefers continuous picture focus, else auto; if neither is listed the device default
            // stays.
            if(fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if(fm.contains(Camera.Parameters.FOCUS_MODE_AUTO))p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        p.setRotation(rot);
        flashModes.clear();
        List<String> fl=p.getSupportedFlashModes();
        if(fl!=null)for(String m:new String[]{Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_AUTO,Camera.Parameters.FLASH_MODE_ON})
            if(fl.contains(m))flashModes.add(m);
        flashIdx=0;
        if(!flashModes.isEmpty())p.setFlashMode(flashModes.get(0));
        // The flash button is hidden when the camera reports none of the three modes.
        flashBtn.setVisibility(flashModes.isEmpty()?View.GONE:View.VISIBLE);
        flashLabel();
        // All changes are applied in one setParameters call, then fit resizes the surface for the
        // new preview size.
        cam.setParameters(p);
        fit();
    }
    private void flashLabel(){
        if(flashModes.isEmpty())return;
        String m=flashModes.get(flashIdx);
        /** m é a chave canônica do Camera; o rótulo passa pelo tradutor. */
        flashBtn.setText(Tr.t("Flash")+": "+Tr.t(
                m.equals(Camera.Parameters.FLASH_MODE_OFF)?Tr.t("desligado"):
                m.equals(Camera.Parameters.FLASH_MODE_ON)?Tr.t("ligado"):"auto"));
    }

    /** Maior resolução até maxArea respeitando a proporção (folga de 5%). */
    private static Camera.Size best(List<Camera.Size> l,int maxArea,float ar){
        Camera.Size b=null;
        for(Camera.Size s:l){
            // Sizes above maxArea are skipped, as are sizes whose ratio differs from ar by more
            // than 0.05; e.g. for ar 1.333, 1920x1080 (1.778) is rejected. Of the rest the largest
            // area wins.
            int a=s.width*s.height;
            if(a>maxArea)continue;
            if(ar>0&&Math.abs((float)s.width/s.height-ar)>0.05f)continue;
            if(b==null||a>b.width*b.height)b=s;
        }
        // If no size matches the aspect, the search repeats without it.
        if(b==null&&ar>0)return best(l,maxArea,0);
        // If every size exceeds maxArea, the first listed size is used, so l must not be empty.
        return b!=null?b:l.get(0);
    }

    /** enquadrado: cabe no visor com a proporção do sensor já rotacionado. */
    private void fit(){
        if(previewSize==null||box.getWidth()==0||box.getHeight()==0)return;
        // At 90 or 270 degrees the preview shows portrait, so the ratio flips. Example: 1280x720
        // at dispDeg 90 gives ar 0.5625; in a 640x480 box h is 1137, too tall, so h becomes 480
        // and w 270.
        float ar=dispDeg%180!=0?(float)previewSize.height/previewSize.width:(float)previewSize.width/previewSize.height;
        int w=box.getWidth(),h=(int)(w/ar);
        if(h>box.getHeight()){h=box.getHeight();w=(int)(h*ar);}
        FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)sv.getLayoutParams();
        // Layout params are only set when the size changes; setting them lays out again and calls
        // fit again, so an unconditional set would loop.
        if(p.width!=w||p.height!=h){p.width=w;p.height=h;sv.setLayoutParams(p);}
    }

    private void preview(){
        // On failure only a message is shown; the camera stays open.
        try{cam.setPreviewDisplay(sv.getHolder());cam.startPreview();}
        catch(Exception e){msg.setText(Tr.t("Erro ao iniciar a prévia"));}
    }

    private void shoot(){
        // busy blocks a second capture until the save finishes or fails, until takePicture
        // throws, or until the camera is released with the capture pending.
        if(cam==null||busy)return;
        busy=true;
        try{
            cam.takePicture(null,null,new Camera.PictureCallback(){public void onPictureTaken(final byte[] data,Camera c){
                // The preview stops after takePicture, so it is restarted for the next shot.
                try{c.startPreview();}catch(Exception e){}
                final File dir=new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM),"Valrito");
                // Locale.US keeps the timestamp digits ASCII whatever the device language.
                final File f=new File(dir,"IMG_"+new SimpleDateFormat("yyyyMMdd_HHmmss",
                        Locale.US).format(new Date())+".jpg");
                // A one-element array lets the background job hand the thumbnail to the completion
                // Runnable.
                final Bitmap[] t=new Bitmap[1];
                // The Job writes the file and decodes a thumbnail; the Runnable then clears busy
                // and records last, while the Str receives the error text and clears busy too.
                Ui.async(new Ui.Job(){public void run()throws Exception{
                    dir.mkdirs();
                    FileOutputStream o=new FileOutputStream(f);
                    try{o.write(data);}finally{o.close();}
                    t[0]=Fs.decode(f.getAbsolutePath(),160,true);
                }},new Runnable(){public void run(){
                    busy=false;last=f;
                    if(t[0]!=null)thumb.setImageBitmap(t[0]);
                    /** registra a foto na galeria do celular. */
                    MediaScannerConnection.scanFile(ctx,new String[]{f.getAbsolutePath()},null,null);
                    Ui.toast(ctx,Tr.t("Foto salva em DCIM/Valrito"));
                }},new Ui.Str(){public void got(String e){
                    busy=false;Ui.toast(ctx,Tr.t("Erro ao salvar: ")+e);
                }});
            }});
        }catch(Exception e){busy=false;}
    }

    private void release(){
        if(cam!=null){
            try{cam.stopPreview();}catch(Exception e){}
            cam.release();cam=null;busy=false;
        }
    }

    @Override public void surfaceCreated(SurfaceHolder h){surfaceOk=true;if(cam!=null)preview();}
    @Override public void surfaceChanged(SurfaceHolder h,int f,int w,int ht){
        // A size or format change restarts the preview on the same surface.
        if(cam!=null){try{cam.stopPreview();}catch(Exception e){}preview();}
    }
    @Override public void surfaceDestroyed(SurfaceHolder h){surfaceOk=false;if(cam!=null)try{cam.stopPreview();}catch(Exception e){}}

    @Override void onHide(){release();}
    @Override void onPause(){release();}
    @Override void onShow(){open();}
    /**
     * On resume the camera is only reopened when the window exists and is not minimized.
     */
    @Override void onResume(){if(win!=null&&!win.isMinimized())open();}
    /**
     * closed is set before release, so a permission callback still pending cannot reopen the
     * camera.
     */
    @Override void onClose(){closed=true;release();}
}
