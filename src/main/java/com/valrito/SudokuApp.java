/*
 * Runs a Sudoku game inside a desk window. createView builds the toolbar, status label, board view
 * and number pad, then generates an easy puzzle. gen fills a random solved grid with fill, keeps
 * it in solution, and clears cells while count still finds exactly one solution. Every edit from
 * the pad or the hint button goes through after, which checks for a win and redraws. The board
 * view and the outer class share grid, given and sel: touches set sel, and drawing reads all
 * three.
 */
package com.valrito;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class SudokuApp extends DeskApp{
	/**
	 * grid holds the board being played, with 0 for an empty cell; solution holds the full answer
	 * from the last gen; given marks the clue cells, which the pad and hint buttons leave
	 * unchanged.
	 */
	private final int[]grid=new int[81],solution=new int[81];
	private final boolean[]given=new boolean[81];
	private GView gridView;
	private TextView info;
	private int sel=-1;
	private boolean won;
	private final java.util.Random rnd=new java.util.Random();
	SudokuApp(ValritoActivity c){super(c,"sudoku");}
	@Override String title(){return "Sudoku";}
	@Override int defW(){return 420;}
	@Override int defH(){return 560;}
	@Override View createView(){
		LinearLayout col=new LinearLayout(ctx);
		col.setOrientation(LinearLayout.VERTICAL);
		Button easy=Ui.button(ctx,Tr.t("Fácil")),mid=Ui.button(ctx,Tr.t("Médio")),hard=Ui.button(ctx,Tr.t("Difícil")),hint=Ui.button(ctx,Tr.t("Dica"));
		easy.setOnClickListener(new View.OnClickListener(){public void onClick(View v){gen(40);}});
		mid.setOnClickListener(new View.OnClickListener(){public void onClick(View v){gen(32);}});
		hard.setOnClickListener(new View.OnClickListener(){public void onClick(View v){gen(26);}});
		hint.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(sel>=0&&!given[sel]){grid[sel]=solution[sel];after();}}});
		col.addView(Ui.toolbar(ctx,easy,mid,hard,hint),new LinearLayout.LayoutParams(-1,-2));
		info=Ui.label(ctx,"",14,Ui.TEXT);info.setPadding(Ui.dp(10),Ui.dp(4),Ui.dp(10),Ui.dp(4));
		col.addView(info);
		gridView=new GView(ctx);
		// Height 0 with weight 1 gives the board all the vertical space that the toolbar, label
		// and pad leave.
		col.addView(gridView,new LinearLayout.LayoutParams(-1,0,1));
		LinearLayout pad=Ui.row(ctx);pad.setGravity(Gravity.CENTER);
		for(int i=1;i<=10;i++){
			// Button 10 maps to digit 0 and shows "X", so it clears the selected cell.
			final int d=i%10;
			Button p=Ui.button(ctx,i==10?"X":String.valueOf(i));
			p.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(sel>=0&&!given[sel]){grid[sel]=d;after();}}});
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMargins(Ui.dp(1),0,Ui.dp(1),0);pad.addView(p,lp);
		}
		col.addView(pad,new LinearLayout.LayoutParams(-1,-2));
		// This runs last because gen writes to info and invalidates gridView, which must already
		// exist.
		gen(40);
		return col;
	}
	private void after(){
		won=true;
		// The win test compares against the stored solution. That is enough because gen only keeps
		// puzzles that have a single solution.
		for(int i=0;i<81;i++)if(grid[i]!=solution[i]){won=false;break;}
		info.setText(Tr.t(won?"Parabéns! Sudoku resolvido.":"Toque numa casa e escolha um número"));
		gridView.invalidate();
	}
	// ----- solver -----
	private static int cand(int[]g,int i){
		int r=i/9,c=i%9,m=0;
		for(int k=0;k<9;k++){m|=1<<g[r*9+k];m|=1<<g[k*9+c];}
		int br=r/3*3,bc=c/3*3;
		for(int y=0;y<3;y++)for(int x=0;x<3;x++)m|=1<<g[(br+y)*9+bc+x];
		return(~m)&0x3FE;
	}
	/**
	 * Counts solutions of g, stopping once limit is reached. It branches on the empty cell with
	 * the fewest candidates, returns 0 at a dead end and 1 when the grid is full. It clears each
	 * cell it tries before returning, so g ends as it started.
	 */
	private static int count(int[]g,int limit){
		int best=-1,bestN=10,bestM=0;
		for(int i=0;i<81;i++)if(g[i]==0){
			int m=cand(g,i);int n=Integer.bitCount(m);
			if(n==0)return 0;
			if(n<bestN){bestN=n;best=i;bestM=m;}
		}
		if(best<0)return 1;
		int total=0;
		for(int d=1;d<=9&&total<limit;d++)if((bestM&(1<<d))!=0){
			g[best]=d;total+=count(g,limit-total);
		}
		g[best]=0;
		return total;
	}
	/**
	 * Backtracking like count, but it tries candidates in shuffled order and stops at the first
	 * full grid, so an empty grid yields a random solved board, left in g.
	 */
	private boolean fill(int[]g){
		int best=-1,bestN=10,bestM=0;
		for(int i=0;i<81;i++)if(g[i]==0){
			int m=cand(g,i);int n=Integer.bitCount(m);
			if(n==0)return false;
			if(n<bestN){bestN=n;best=i;bestM=m;}
		}
		if(best<0)return true;
		java.util.ArrayList<Integer>ds=new java.util.ArrayList<Integer>();
		for(int d=1;d<=9;d++)if((bestM&(1<<d))!=0)ds.add(d);
		java.util.Collections.shuffle(ds,rnd);
		for(Integer d:ds){g[best]=d;if(fill(g))return true;}
		g[best]=0;
		return false;
	}
	/**
	 * A cell stays cleared only if count with limit 2 returns exactly 1. Otherwise its value is
	 * restored. With clues=40, removal stops once 40 filled cells remain, or earlier if no more
	 * cells can be cleared.
	 */
	private void gen(int clues){
		java.util.Arrays.fill(grid,0);fill(grid);
		System.arraycopy(grid,0,solution,0,81);
		java.util.ArrayList<Integer>order=new java.util.ArrayList<Integer>();
		for(int i=0;i<81;i++)order.add(i);
		java.util.Collections.shuffle(order,rnd);
		int left=81;
		for(Integer idx:order){
			if(left<=clues)break;
			int i=idx,save=grid[i];grid[i]=0;
			if(count(grid.clone(),2)==1)left--;else grid[i]=save;
		}
		for(int i=0;i<81;i++)given[i]=grid[i]!=0;
		sel=-1;won=false;
		info.setText(Tr.t("Toque numa casa e escolha um número"));
		gridView.invalidate();
	}
	/**
	 * Reports whether cell i's digit repeats in its row, column or 3×3 box. An empty cell never
	 * clashes. onDraw uses it to colour such digits red.
	 */
	private boolean clash(int i){
		if(grid[i]==0)return false;
		int r=i/9,c=i%9;
		for(int k=0;k<9;k++){
			if(k!=c&&grid[r*9+k]==grid[i])return true;
			if(k!=r&&grid[k*9+c]==grid[i])return true;
		}
		int br=r/3*3,bc=c/3*3;
		for(int y=0;y<3;y++)for(int x=0;x<3;x++){
			int ix=(br+y)*9+bc+x;if(ix!=i&&grid[ix]==grid[i])return true;
		}
		return false;
	}
	private final class GView extends View{
		final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * cell, ox and oy are set in onDraw and used by onTouchEvent to map a touch to a cell.
		 */
		float cell,ox,oy;
		GView(Context c){super(c);}
		@Override public boolean onTouchEvent(MotionEvent e){
			// Only ACTION_DOWN selects a cell. Returning true for the other actions keeps the
			// gesture directed at this view.
			if(e.getActionMasked()!=MotionEvent.ACTION_DOWN)return true;
			int c=(int)Math.floor((e.getX()-ox)/cell),r=(int)Math.floor((e.getY()-oy)/cell);
			if(r>=0&&c>=0&&r<9&&c<9){sel=r*9+c;invalidate();}
			return true;
		}
		@Override protected void onDraw(Canvas cv){
			cv.drawColor(0xff2b2b2b);
			cell=Math.min(getWidth(),getHeight())/9f;
			// The board is a square sized to the shorter side and centred in the view.
			ox=(getWidth()-cell*9)/2;oy=(getHeight()-cell*9)/2;
			p.setTextAlign(Paint.Align.CENTER);
			p.setTextSize(cell*0.6f);
			for(int i=0;i<81;i++){
				float x=ox+i%9*cell,y=oy+i/9*cell;
				p.setStyle(Paint.Style.FILL);
				// i/27 gives the band of three rows and i%9/3 gives the stack of three columns, so
				// matching both means the same box.
				boolean peer=sel>=0&&(sel/9==i/9||sel%9==i%9||(sel/27==i/27&&sel%9/3==i%9/3));
				// When nothing is selected, (band + stack) parity alternates white and light grey
				// from box to box.
				p.setColor(i==sel?0xffffcc80:peer?0xffe3edf7:((i/27+i%9/3)%2==0?0xffffffff:0xfff2f2f2));
				cv.drawRect(x,y,x+cell,y+cell,p);
				if(grid[i]!=0){
					p.setColor(clash(i)?0xffd32f2f:given[i]?0xff000000:0xff1565c0);
					p.setFakeBoldText(given[i]);
					// With text at 0.6 of a cell, a baseline at 0.72 of the cell puts the digit
					// near the vertical middle.
					cv.drawText(String.valueOf(grid[i]),x+cell/2,y+cell*0.72f,p);
					p.setFakeBoldText(false);
				}
			}
			p.setStyle(Paint.Style.STROKE);
			for(int i=0;i<=9;i++){
				// Every third line is thicker and black, outlining the 3×3 boxes.
				p.setStrokeWidth(i%3==0?Ui.dp(2):1);
				p.setColor(i%3==0?0xff000000:0xff999999);
				cv.drawLine(ox+i*cell,oy,ox+i*cell,oy+cell*9,p);
				cv.drawLine(ox,oy+i*cell,ox+cell*9,oy+i*cell,p);
			}
		}
	}
}
