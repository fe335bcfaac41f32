package com.torrorex.serverless.controller;

import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

/**
 * 控制器方法的切面, 在执行前后打印提示
 */
@Component
@Aspect
public class ControllerAspect{
    public ControllerAspect(){
        System.out.println("ooooooo！");
    }

    /**
     * Same expression as the controllerMethods pointcut. The advice below refers to
     * controllerMethods, not to this field.
     */
    private final String POINT_CUT = "execution(* com.torrorex.serverless.controller.*.*(..))";



    /**
     * 切入点: controller 包下所有类的所有方法
     */
    @Pointcut("execution(* com.torrorex.serverless.controller.*.*(..))")
    public void controllerMethods(){}



    /**
     * 切入点方法执行前
     */
    @Before(value = "controllerMethods()")
    public void before(){
        // Runs before every method of every class in the controller package, RootController.ok
        // included.
        System.out.println("我已经切入进来了！");
    }

    /**
     * 切入点方法执行后
     */
    @After(value = "controllerMethods()")
    public void after(){
        // Runs after the method whether it returns or throws.
        System.out.println("运行到我这原来的程序已经执行完成！");
    }

}
