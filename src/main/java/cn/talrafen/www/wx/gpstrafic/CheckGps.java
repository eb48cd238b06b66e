/*
 * Watchdog thread that counts seconds while ReceiveDate.isUpdate is true. When the count reaches
 * six it stops the GPS reader, marks the search and traffic views as failed and shows
 * DisplayError.
 */
package cn.talrafen.www.wx.gpstrafic;

public class CheckGps extends Thread {

    static int t;

    public void run() {
        t = 0;
        while (ReceiveDate.isUpdate) {
            try {
                System.out.println(t);

                // t reaches 6 on the seventh pass, about six seconds in, unless t is set back to 0
                // meanwhile. Clearing isUpdate ends the loop.
                if (t >= 6) {
                    TraficNow.isOk = false;
                    TraficPath.exit = true;
                    new DisplayError();
                    ReceiveDate.isUpdate = false;
                    System.out.println("time out");
                    ReceiveDate.exit = true;
                    ReceiveDate.closeThread();
                    Search.ok = false;
                }
                t++;
                sleep(1000);
            } catch (Exception e) {
                t = 0;
            }
        }
    }
}
