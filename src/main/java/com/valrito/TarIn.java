/*
 * Reads a tar stream one entry at a time. next reads 512-byte headers, works out the entry name
 * (ustar prefix, GNU "L" long-name records), skips pax headers, and sets name, size, dir and
 * regular. copyTo streams the current entry's body. next skips whatever body and padding is left,
 * so callers may skip copyTo.
 */
package com.valrito;

import java.io.InputStream;
import java.io.OutputStream;

/** Leitura mínima de TAR ustar (GNU/old "L" long-name inclusos). */
final class TarIn{
	private final InputStream in;
	/**
	 * remain is the count of unread body bytes of the current entry, and pad is the fill after the
	 * body up to the next 512-byte boundary.
	 */
	private long remain,pad;
	private String longName;
	String name;long size;boolean dir,regular;
	TarIn(InputStream in){this.in=in;}
	/** Avança para a próxima entrada (pula o corpo da anterior). */
	boolean next()throws java.io.IOException{
		skipN(remain+pad);remain=pad=0;
		while(true){
			byte[]h=new byte[512];
			if(!readFully(h,512))return false;
			boolean zero=true;for(byte b:h)if(b!=0){zero=false;break;}
			// An all-zero header block marks the end of the archive.
			if(zero)return false;
			String nm=str(h,0,100);
			if(str(h,257,5).equals("ustar")){
				String pre=str(h,345,155);if(pre.length()>0)nm=pre+"/"+nm;
			}
			long sz=octal(h,124,12);
			char type=(char)h[156];
			// Padding to a 512 boundary. Example: sz=700 gives 700%512=188, so padding=324. sz=1024
			// gives 0.
			long padding=(512-sz%512)%512;
			if(type=='L'){// GNU long name
				if(sz>8192)throw new java.io.IOException(Tr.t("Nome longo inválido"));
				byte[]nb=new byte[(int)sz];readFully(nb,nb.length);
				// The long name applies to the next real header, so the loop continues instead of
				// returning an entry.
				longName=str(nb,0,nb.length);skipN(padding);continue;
			}
			if(type=='x'||type=='g'){skipN(sz+padding);continue;}// pax headers: ignora
			if(longName!=null){nm=longName;longName=null;}
			name=nm;size=sz;remain=sz;pad=padding;
			dir=type=='5'||nm.endsWith("/");
			// Type 0 (NUL) is the old-style flag for regular files.
			regular=type=='0'||type==0;
			return true;
		}
	}
	/** Copia o corpo restante da entrada atual para out. */
	void copyTo(OutputStream out)throws java.io.IOException{
		byte[]b=new byte[16384];
		while(remain>0){
			// Reading at most remain bytes keeps the next header unread. After copyTo, next skips
			// only pad.
			int n=in.read(b,0,(int)Math.min(b.length,remain));
			if(n<0)throw new java.io.IOException(Tr.t("TAR truncado"));
			out.write(b,0,n);remain-=n;
		}
	}
	void close()throws java.io.IOException{in.close();}
	private void skipN(long n)throws java.io.IOException{
		byte[]b=new byte[8192];
		while(n>0){int r=in.read(b,0,(int)Math.min(b.length,n));if(r<0)return;n-=r;}
	}
	private boolean readFully(byte[]b,int len)throws java.io.IOException{
		int o=0;while(o<len){int r=in.read(b,o,len-o);if(r<0)return false;o+=r;}
		return true;
	}
	private static String str(byte[]b,int off,int len){
		// The text ends at the first NUL in the field or at the field's end. For example, "a.txt"
		// followed by NULs gives "a.txt".
		int i=off,e=off+len;while(i<e&&b[i]!=0)i++;
		try{return new String(b,off,i-off,"UTF-8");}catch(Exception ex){return"";}
	}
	private static long octal(byte[]b,int off,int len){
		long v=0;for(int i=off;i<off+len;i++){
			// Non-octal characters before the first nonzero digit are skipped, and the first one
			// after it stops parsing. For example, "0000644 " gives 420.
			if(b[i]>='0'&&b[i]<='7')v=v*8+(b[i]-'0');else if(v>0)break;
		}
		return v;
	}
}
