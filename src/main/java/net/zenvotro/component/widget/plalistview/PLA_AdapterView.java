package net.zenvotro.component.widget.plalistview;



public class PLA_AdapterView <T extends android.widget.Adapter> extends android.view.ViewGroup {
}
