/*
 * Converts a packed YUYV frame into a flat array of RGB components, three ints per pixel, each
 * clamped to 0–255.
 */
package org.welrivel.utils;

public class ImageConvert {
	
	/**
	 * Each pass reads four bytes and writes six ints, so the input needs at least width*height*2
	 * bytes and an even pixel count. The result has width*height*3 entries; for example, 640x480
	 * gives 921600.
	 */
	public static final int[] YUV2RGB(byte[] yuyv_image, int width, int height){
       int y,u,v;
       int rgb_image[] = new int[width*height*3];
       // each 4-byte group (Y0 U Y1 V) yields two RGB pixels
       for (int i=0,j=0;i<width*height*3;j+=4)
       {
          y = yuyv_image[j+0] & 0xff;
          u = yuyv_image[j+1] & 0xff;
          v = yuyv_image[j+3] & 0xff;

          double rr;
          double gg;
          double bb;

          // With neutral chroma (u=v=128), all three channels equal y. With y=200 and v=255, rr is
          // about 378.6, which the clamp below cuts to 255.
          rr=y+1.4065*(v-128);
          gg=y-0.3455*(u-128)-0.7169*(v-128);
          bb=y+1.779*(u-128);
          if (rr < 0){ rr=0; } else if( rr>255){ rr=255; }
          if (gg < 0){ gg=0; } else if( gg>255){ gg=255; }
          if (bb < 0){ bb=0; } else if( bb>255){ bb=255; }
          rgb_image[i++]=(int)rr; rgb_image[i++]=(int)gg; rgb_image[i++]=(int)bb;

          // The second pixel shares the pair's U and V bytes and differs only in its Y byte.
          y = yuyv_image[j+2] & 0xff;
          u = yuyv_image[j+1] & 0xff;
          v = yuyv_image[j+3] & 0xff;

          rr=y+1.4065*(v-128);
          gg=y-0.3455*(u-128)-0.7169*(v-128);
          bb=y+1.779*(u-128);
          if (rr < 0){ rr=0; } else if( rr>255){ rr=255; }
          if (gg < 0){ gg=0; } else if( gg>255){ gg=255; }
          if (bb < 0){ bb=0; } else if( bb>255){ bb=255; }
          rgb_image[i++]=(int)rr; rgb_image[i++]=(int)gg; rgb_image[i++]=(int)bb;
       }
       return rgb_image;
    }
}
