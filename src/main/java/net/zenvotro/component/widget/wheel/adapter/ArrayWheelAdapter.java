package net.zenvotro.component.widget.wheel.adapter;



public class ArrayWheelAdapter <T> {
}
