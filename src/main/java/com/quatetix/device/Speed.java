/*
 * Prints how many successful card signatures the workers finished in each one-second interval,
 * running until the process ends.
 */
package com.quatetix.device;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Speed implements Runnable{
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public void run() {
        int count = -1;
        System.out.println("时间           : 次数");
        while (true) {
            count = MutilTest.TestCard.okCount.get();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // The printed number is okCount now minus okCount before sleeping.
            System.out.println(sdf.format(new Date()) + " : "
                    + (MutilTest.TestCard.okCount.get() - count));
        }
    }

}
