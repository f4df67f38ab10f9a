/*
 * Wraps the platform WebView as a WebEngine. It turns page start, finish, progress and title
 * events into calls on the Host, hands links with other schemes to other apps, shows load errors
 * as an inline HTML page, and passes downloads to Engines.download. The remaining interface
 * methods delegate directly to the WebView.
 */
package com.valrito;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Navegador de sistema: o WebView nativo do Android. */
final class SystemEngine implements WebEngine{
	private static final int DARK=0xFF1E1E1E;
	private final WebView webView;

	SystemEngine(final ValritoActivity ctx,final Host host){
		webView=new WebView(ctx);
		webView.setBackgroundColor(DARK);

		WebSettings s=webView.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setBuiltInZoomControls(true);
		s.setDisplayZoomControls(false);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setAllowFileAccess(true);

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView v,String url){
				// Returning false lets the WebView load these schemes itself. Any other URL goes
				// to an ACTION_VIEW intent, and the method returns true even if no app accepts it,
				// so the WebView never tries to load it.
				if(url.startsWith("http:")||url.startsWith("https:")||url.startsWith("file:")||url.startsWith("about:")||url.startsWith("data:")||url.startsWith("javascript:"))
					return false;
				try{ctx.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception ignored){}
				return true;
			}
			@Override
			public void onPageStarted(WebView v,String url,android.graphics.Bitmap icon){
				// about:blank keeps the dark background. Any other page gets white, so pages that
				// set no background of their own draw on white.
				v.setBackgroundColor(url!=null&&url.startsWith("about:blank")?DARK:0xFFFFFFFF);
				host.started(url);
			}
			@Override
			public void onPageFinished(WebView v,String url){
				host.finished(url);
			}
			@Override
			public void onReceivedError(WebView v,int code,String desc,String failingUrl){
				// The failing URL is both the base and the history URL, so url() still reports the
				// address that failed. desc is HTML-encoded and passed through String.valueOf, so
				// a null description shows as text instead of breaking the page.
				v.loadDataWithBaseURL(failingUrl,"<html><body style='font-family:sans-serif;background:#222;color:#eee;padding:24px'>"
						+Tr.t("<h2>Não foi possível abrir a página</h2><p>")+TextUtils.htmlEncode(String.valueOf(desc))
						+Tr.t("</p><p>Em Android 4.x muitos sites HTTPS modernos não funcionam neste navegador.</p></body></html>"),
						"text/html","UTF-8",failingUrl);
			}
			@Override
			public void onReceivedSslError(WebView v,final android.webkit.SslErrorHandler h,android.net.http.SslError e){
				new AlertDialog.Builder(ctx).setTitle(Tr.t("Certificado não confiável"))
					.setMessage(Tr.t("Não foi possível validar o certificado deste site (comum em Android antigo). Continuar mesmo assim? Seus dados podem ficar expostos."))
					.setPositiveButton(Tr.t("Continuar"),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){h.proceed();}})
					.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){h.cancel();}})
					.setOnCancelListener(new DialogInterface.OnCancelListener(){public void onCancel(DialogInterface d){h.cancel();}})
					.show();
			}
		});

		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView v,int p){host.progress(p);}
			@Override
			public void onReceivedTitle(WebView v,String t){host.title(t);}
		});

		// Downloads never load in the page. Each one goes to Engines.download with the URL, user
		// agent, content disposition and MIME type.
		webView.setDownloadListener(new DownloadListener(){
			public void onDownloadStart(String url,String ua,String disp,String mime,long len){
				Engines.download(ctx,url,ua,disp,mime);
			}
		});
	}

	@Override public android.view.View view(){return webView;}
	@Override public void load(String url){webView.loadUrl(url);}
	@Override public String url(){return webView.getUrl();}
	@Override public boolean canBack(){return webView.canGoBack();}
	@Override public boolean canForward(){return webView.canGoForward();}
	@Override public void back(){webView.goBack();}
	@Override public void forward(){webView.goForward();}
	@Override public void reload(){webView.reload();}
	@Override public void stop(){webView.stopLoading();}
	@Override public void pause(){webView.onPause();}
	@Override public void resume(){webView.onResume();}
	/**
	 * destroy releases the WebView, so no other method of this engine should be called after it.
	 */
	@Override public void destroy(){webView.destroy();}
}
